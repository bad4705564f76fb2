/*
 * Chooses the window's top-level content from the session flow: a spinner while the stored session
 * is read, login and registration forms when there is no session, and a two-column signed-in
 * layout otherwise. In the signed-in layout, the right-hand pane is local state of type RightPane.
 * Clicks in the left column switch it, and openChat also saves the chosen chat in chat preferences
 * and refreshes the list. View models are held through rememberViewModel, which ties each model to
 * a ViewModelStore remembered under the caller's keys, so a new user id or chat id gets a fresh
 * model while the old one is cleared. Avatar, chatAvatar, Field and rememberViewModel are also
 * used by the chat and new-chat panes.
 */
package com.ellevik.mangochat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStore
import com.ellevik.mangochat.data.model.Chat
import com.ellevik.mangochat.data.model.Message
import com.ellevik.mangochat.data.prefs.SessionState
import com.ellevik.mangochat.ui.components.RemoteImage
import com.ellevik.mangochat.ui.components.RemoteImageLoader
import com.ellevik.mangochat.ui.screens.call.CallOverlay
import com.ellevik.mangochat.ui.screens.chat.ChatPane
import com.ellevik.mangochat.ui.screens.newchat.NewChatPane
import com.ellevik.mangochat.ui.screens.settings.NotificationsPane
import com.ellevik.mangochat.ui.screens.settings.ProfilePane
import com.ellevik.mangochat.ui.screens.update.UpdateBanner
import com.ellevik.mangochat.ui.util.formatTime
import com.ellevik.mangochat.ui.util.titleFor
import com.ellevik.mangochat.ui.util.shownName
import com.ellevik.mangochat.ui.viewmodel.AuthViewModel
import com.ellevik.mangochat.ui.viewmodel.ChatListViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Корневой экран: формы входа, пока сессии нет, иначе список чатов слева и [RightPane] справа.
 */
@Composable
fun DesktopRoot(onExit: () -> Unit) {
    val container = App.container
    // Loading stays until the stored session is first read, so neither screen flashes at start.
    val session by container.sessionManager.state.collectAsState(initial = SessionState.Loading)
    // Keyed on Unit, so the update controller is started once each time DesktopRoot enters the
    // composition, not on every recomposition.
    LaunchedEffect(Unit) { container.updateController.start() }

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column {
            // The banner sits above every session state, including the loading spinner and the
            // login forms, and receives onExit.
            UpdateBanner(container.updateController, onExit)
            // The delegated session is copied into s so that the Authenticated branch can
            // smart-cast it; a delegated property can't be smart-cast.
            when (val s = session) {
                SessionState.Loading -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
                SessionState.Unauthenticated -> AuthForms()
                is SessionState.Authenticated -> SignedIn(s)
            }
        }
        // This comes after the Column inside the Surface, so the overlay is stacked over the
        // banner and the current screen. It is composed only while a session is authenticated.
        if (session is SessionState.Authenticated) CallOverlay(container.callManager)
    }
}

/**
 * Keeps a view model for as long as [keys] stay the same, and clears it (cancelling its
 * viewModelScope) when the keys change or the caller leaves the composition.
 */
@Composable
internal fun <T : ViewModel> rememberViewModel(vararg keys: Any?, create: () -> T): T {
    // The store is remembered under the caller's keys, and the model below is remembered under the
    // store. A key change therefore replaces both together. The DisposableEffect, keyed on the
    // store, clears the replaced store.
    val store = remember(*keys) { ViewModelStore() }
    DisposableEffect(store) { onDispose { store.clear() } }
    // Putting the model into the store under a fixed key is what lets store.clear() reach it. With
    // no keys, as in AuthForms, the model lives for as long as the caller stays composed.
    return remember(store) { create().also { store.put("vm", it) } }
}

@Composable
private fun AuthForms() {
    // No keys are passed, so one model serves the whole stay on the auth screen. It is cleared
    // when AuthForms leaves the composition after a session appears.
    val vm = rememberViewModel { AuthViewModel(App.container.authRepository) }
    val state by vm.state.collectAsState()
    // The field values are remembered outside the screen switch. Email and password typed on one
    // form therefore carry over to the other.
    var screen by remember { mutableStateOf<AuthScreen>(AuthScreen.Login) }
    var username by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var displayName by remember { mutableStateOf("") }

    Box(Modifier.fillMaxSize(), Alignment.Center) {
        Column(Modifier.width(360.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("MangoChat", style = MaterialTheme.typography.headlineMedium, color = MaterialTheme.colorScheme.primary)
            Text(if (screen == AuthScreen.Login) "Вход" else "Регистрация", style = MaterialTheme.typography.titleMedium)
            if (screen == AuthScreen.Register) {
                Field(username, "Имя пользователя") { username = it }
            }
            Field(email, "Email") { email = it }
            Field(password, "Пароль", password = true) { password = it }
            if (screen == AuthScreen.Register) {
                Field(displayName, "Отображаемое имя") { displayName = it }
            }
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // While state.isLoading is true, the button is disabled and shows a small spinner, so
            // a second click can't start another request.
            Button(
                onClick = {
                    when (screen) {
                        // Login sends only email and password. A username or display name typed
                        // earlier on the registration form is ignored.
                        AuthScreen.Login -> vm.login(email, password)
                        AuthScreen.Register -> vm.register(username, email, password, displayName)
                    }
                },
                enabled = !state.isLoading,
                modifier = Modifier.fillMaxWidth(),
            ) {
                if (state.isLoading) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                else Text(if (screen == AuthScreen.Login) "Войти" else "Зарегистрироваться")
            }
            // The current error is cleared before the forms switch, so a message from a failed
            // login doesn't appear under the registration form.
            TextButton(onClick = {
                vm.clearError()
                screen = if (screen == AuthScreen.Login) AuthScreen.Register else AuthScreen.Login
            }) {
                Text(if (screen == AuthScreen.Login) "Нет аккаунта? Регистрация" else "Уже есть аккаунт? Войти")
            }
        }
    }
}

@Composable
internal fun Field(value: String, label: String, password: Boolean = false, onChange: (String) -> Unit) {
    // For passwords, only the displayed text is masked; onChange still receives the plain text.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun SignedIn(session: SessionState.Authenticated) {
    val container = App.container
    val me = session.user
    // Keyed on the token. A new token disposes the old effect, which stops the socket and clears
    // the image loader's token provider, and then starts a socket with the new token. Leaving the
    // signed-in state runs the same disposal.
    DisposableEffect(session.token) {
        container.startWs(session.token)
        // A lambda that returns this session's token is stored, not the string itself.
        RemoteImageLoader.authToken = { session.token }
        onDispose {
            container.stopWs()
            RemoteImageLoader.authToken = null
        }
    }
    // Keyed on the user id, so a different account gets its own list model and the previous one is
    // cleared. The model also receives the socket's event flow.
    val listVm = rememberViewModel(me.id) {
        ChatListViewModel(container.chatRepository, container.authRepository, container.wsClient.events, me.id)
    }
    val chats by listVm.chats.collectAsState()
    val loading by listVm.isLoading.collectAsState()
    // This remember has no key, so the chosen pane stays as it is when the session value changes
    // while still authenticated.
    var pane by remember { mutableStateOf<RightPane>(RightPane.Empty) }
    val scope = rememberCoroutineScope()
    // Used both by the list rows and by NewChatPane. It shows the chat, saves it as the last chat
    // in a coroutine so the click doesn't wait for the write, and refreshes the chat list.
    val openChat: (String) -> Unit = { id ->
        pane = RightPane.Chat(id)
        scope.launch { container.chatPrefs.saveLastChat(id) }
        listVm.refresh()
    }
    // The chat chosen last time opens again on the next start, if it is one of this user's chats.
    LaunchedEffect(me.id) {
        // Only the first emitted prefs value is read; later changes to the last chat id are not
        // followed.
        val last = container.chatPrefs.prefs.first().lastChatId
        // Suspends until the list holds at least one chat. For a user with no chats this never
        // completes, so nothing is restored.
        val mine = listVm.chats.first { it.isNotEmpty() }
        // The pane is set only if it is still Empty, so a choice made while the list was loading
        // is kept. Example: if last is c7 and c7 is in the list with nothing clicked, c7 opens; if
        // NewChat was already chosen, nothing changes.
        if (mine.any { it.id == last } && pane == RightPane.Empty) pane = RightPane.Chat(last)
    }

    Row(Modifier.fillMaxSize()) {
        // The left column is fixed at 320 dp, and the right box takes all remaining width through
        // weight(1f).
        Column(Modifier.width(320.dp).fillMaxHeight()) {
            Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Avatar(me.avatarUrl, me.shownName, 36.dp)
                Spacer(Modifier.width(8.dp))
                Text(me.shownName, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f),
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (loading) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp)) {
                TextButton(onClick = { pane = RightPane.NewChat }) { Text("Новый чат") }
                TextButton(onClick = { pane = RightPane.Profile }) { Text("Профиль") }
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp)) {
                TextButton(onClick = { pane = RightPane.Notifications }) { Text("Уведомления") }
                TextButton(onClick = { listVm.refresh() }) { Text("Обновить") }
                TextButton(onClick = { listVm.logout() }) { Text("Выйти") }
            }
            HorizontalDivider()
            // weight(1f) gives the list whatever height the header rows leave, and the list
            // scrolls within it. Keying items by chat id keeps each row's state with its chat when
            // the order changes.
            LazyColumn(Modifier.weight(1f)) {
                // Selection is found by comparing the pane with a freshly built
                // RightPane.Chat(chat.id), so it depends on how RightPane.Chat defines equality.
                items(chats, key = { it.id }) { chat ->
                    ChatRow(chat, me.id, selected = pane == RightPane.Chat(chat.id)) { openChat(chat.id) }
                }
            }
        }
        VerticalDivider()
        Box(Modifier.weight(1f).fillMaxHeight()) {
            // Copying into p gives a stable value that the Chat branch can smart-cast.
            when (val p = pane) {
                RightPane.Empty -> Text(
                    "Выберите чат слева или начните новый",
                    Modifier.align(Alignment.Center),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                is RightPane.Chat -> ChatPane(p.chatId, me)
                // NewChatPane reports the id of the chat it created or found through openChat,
                // which switches this pane to that chat.
                RightPane.NewChat -> NewChatPane(onOpen = openChat)
                RightPane.Profile -> ProfilePane(me)
                RightPane.Notifications -> NotificationsPane()
            }
        }
    }
}

@Composable
private fun ChatRow(chat: Chat, myId: String, selected: Boolean, onClick: () -> Unit) {
    val title = chat.titleFor(myId)
    // The selected row has the primary colour at 15% alpha behind it. clickable comes before
    // padding, so the padded area also responds to clicks.
    Row(
        Modifier.fillMaxWidth()
            .background(if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.15f) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(chatAvatar(chat, myId), title, 40.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                // The time is shown only when the chat has a last message.
                chat.lastMessage?.let { Text(formatTime(it.createdAt), style = MaterialTheme.typography.labelSmall) }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    chat.lastMessage?.let(::preview).orEmpty(),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
                )
                // No badge is shown when the count is 0, and none for the selected chat even when
                // the count is above zero.
                if (!selected && chat.unreadCount > 0) Badge { Text(chat.unreadCount.toString()) }
            }
        }
    }
}

/** Текст последнего сообщения для списка чатов. */
internal fun preview(m: Message): String = when {
    // The checks run in order: text, then image, then file. A message with both text and a picture
    // previews as its text, and one with blank text and an imageUrl gives "Фото".
    m.text.isNotBlank() -> m.text
    m.imageUrl.isNotBlank() -> "Фото"
    // A file preview includes the file name, for example "Файл: report.pdf". A message with none
    // of the three fields gives an empty line.
    m.fileName.isNotBlank() -> "Файл: ${m.fileName}"
    else -> ""
}

/** A chat's own avatar, or for a private chat the other member's. */
internal fun chatAvatar(chat: Chat, myId: String): String =
    chat.avatarUrl.ifBlank {
        // Used only when the chat has no avatar of its own. For a private chat it takes the first
        // member whose id isn't myId. If there is no such member, or the chat is of another type,
        // the result is empty and Avatar shows the letter.
        if (chat.type == "private") chat.members.firstOrNull { it.id != myId }?.avatarUrl.orEmpty() else ""
    }

/** Round avatar; without a picture it shows the first letter of [name]. */
@Composable
internal fun Avatar(url: String, name: String, size: Dp) {
    Box(
        Modifier.size(size).clip(CircleShape).background(MaterialTheme.colorScheme.primary),
        contentAlignment = Alignment.Center,
    ) {
        // The letter is drawn first, underneath the image, so it shows wherever the image draws
        // nothing. An empty name gives empty text and a plain circle.
        Text(name.take(1).uppercase(), color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.Bold)
        if (url.isNotBlank()) {
            // Crop fills the square, and the clip on the Box trims it to a circle.
            RemoteImage(url, name, Modifier.size(size), contentScale = ContentScale.Crop)
        }
    }
}
