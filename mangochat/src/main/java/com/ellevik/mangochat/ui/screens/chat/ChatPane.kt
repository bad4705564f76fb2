/*
 * Shows one chat: a header with call buttons, the message list with day headers, a typing line and
 * a composer for text, images and files. A ChatViewModel keyed on chatId supplies the chat,
 * messages and typing users as flows, and it does the sending, uploading and downloading; this
 * pane collects those flows and calls the model. While shown, the pane records its chat id in
 * ActiveChatTracker. Picking and saving files go through chooseFile, which opens AWT file dialogs
 * from a separate event.
 */
package com.ellevik.mangochat.ui.screens.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ellevik.mangochat.App
import com.ellevik.mangochat.Avatar
import com.ellevik.mangochat.chatAvatar
import com.ellevik.mangochat.data.model.Message
import com.ellevik.mangochat.data.model.User
import com.ellevik.mangochat.rememberViewModel
import com.ellevik.mangochat.ui.components.RemoteImage
import com.ellevik.mangochat.ui.theme.ChatBubbleIn
import com.ellevik.mangochat.ui.theme.ChatBubbleOut
import com.ellevik.mangochat.ui.theme.MangoDark
import com.ellevik.mangochat.ui.util.ActiveChatTracker
import com.ellevik.mangochat.ui.util.formatDate
import com.ellevik.mangochat.ui.util.formatTime
import com.ellevik.mangochat.ui.util.titleFor
import com.ellevik.mangochat.ui.util.shownName
import com.ellevik.mangochat.ui.viewmodel.ChatViewModel
import java.awt.EventQueue
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Открытый чат: сообщения, набор текста и вложения. */
@Composable
fun ChatPane(chatId: String, me: User) {
    val container = App.container
    // Keyed on chatId, so switching chats clears the old model and creates a new one.
    val vm = rememberViewModel(chatId) { ChatViewModel(container.chatRepository, container.wsClient) }
    // Keyed on the model, so init runs once for each model, which means once per chat id.
    LaunchedEffect(vm) { vm.init(chatId, me.id) }
    // While this pane shows the chat, new messages in it don't chime.
    DisposableEffect(chatId) {
        ActiveChatTracker.currentChatId = chatId
        // Disposal always sets null. When the chat is switched, the effect then runs again and
        // sets the new id.
        onDispose { ActiveChatTracker.currentChatId = null }
    }
    val chat by vm.chat.collectAsState()
    val messages by vm.messages.collectAsState()
    val typing by vm.typingUsers.collectAsState()
    // Empty until the chat has loaded.
    val title = chat?.titleFor(me.id).orEmpty()
    // Keyed on chatId, so a draft doesn't carry over to another chat.
    var text by remember(chatId) { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Runs again whenever the message count changes and jumps to the last message. Changes that
    // keep the count the same don't scroll.
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.scrollToItem(messages.size - 1) }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            chat?.let { Avatar(chatAvatar(it, me.id), title, 36.dp) }
            Spacer(Modifier.size(10.dp))
            Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            TextButton(onClick = { container.callManager.startCall(chatId, "audio", title) }) { Text("Аудиозвонок") }
            TextButton(onClick = { container.callManager.startCall(chatId, "video", title) }) { Text("Видеозвонок") }
        }
        HorizontalDivider()
        LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp), state = listState) {
            itemsIndexed(messages, key = { _, m -> m.id }) { i, m ->
                val day = formatDate(m.createdAt)
                // A date header goes before the first message and before each message whose
                // formatted day differs from the one above. For messages on Mon, Mon, Tue, headers
                // appear before the first and the third.
                if (i == 0 || formatDate(messages[i - 1].createdAt) != day) {
                    Text(day, Modifier.fillMaxWidth().padding(8.dp), style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
                }
                // Sender names appear only in group chats, and only on other people's messages.
                MessageBubble(m, mine = m.senderId == me.id, showSender = chat?.type == "group", onDownload = {
                    chooseFile("Сохранить файл", FileDialog.SAVE, m.fileName) { dest ->
                        scope.launch {
                            // If downloadFile returns null, the coroutine ends and nothing is
                            // written.
                            val bytes = vm.downloadFile(m.fileUrl) ?: return@launch
                            // The write runs on the IO dispatcher so the disk write stays off the
                            // UI thread.
                            withContext(Dispatchers.IO) { dest.writeBytes(bytes) }
                        }
                    }
                })
            }
        }
        if (typing.isNotEmpty()) {
            // The names in typing's values are joined with commas, so two users give "A, B
            // печатает…".
            Text("${typing.values.joinToString()} печатает…", Modifier.padding(horizontal = 12.dp),
                style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The callback runs on the AWT event thread and reads the whole file into memory
            // before handing the bytes to the model.
            TextButton(onClick = { chooseFile("Выберите изображение") { vm.uploadAndSend(it.readBytes()) } }) { Text("Фото") }
            TextButton(onClick = { chooseFile("Выберите файл") { vm.uploadAndSendFile(it.readBytes(), it.name) } }) { Text("Файл") }
            OutlinedTextField(
                value = text,
                onValueChange = { new ->
                    // Typing starts with the first character and ends when the field is cleared.
                    if (text.isBlank() && new.isNotBlank()) vm.sendTyping(true)
                    if (text.isNotBlank() && new.isBlank()) vm.sendTyping(false)
                    text = new
                },
                placeholder = { Text("Сообщение") },
                modifier = Modifier.weight(1f),
                maxLines = 4,
            )
            Spacer(Modifier.size(8.dp))
            // sendText receives the text even when it is blank. Typing is switched off only if
            // something was typed, which mirrors how the field switches it on.
            Button(onClick = {
                vm.sendText(text)
                if (text.isNotBlank()) vm.sendTyping(false)
                text = ""
            }) { Text("Отправить") }
        }
    }
}

@Composable
private fun MessageBubble(m: Message, mine: Boolean, showSender: Boolean, onDownload: () -> Unit) {
    // Own messages use the light bubble on the right, others the orange one on the left.
    val bubble = if (mine) ChatBubbleOut else ChatBubbleIn
    // Text on own bubbles is dark, and text on other people's bubbles is white.
    val onBubble = if (mine) MangoDark else Color.White
    // widthIn caps a bubble at 420 dp. Own bubbles align to the end edge and others to the start
    // edge.
    Box(Modifier.fillMaxWidth().padding(vertical = 3.dp), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
        Column(
            Modifier.widthIn(max = 420.dp).background(bubble, RoundedCornerShape(12.dp)).padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            if (showSender && !mine) {
                Text(m.sender?.shownName.orEmpty(), color = onBubble, fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium)
            }
            if (m.imageUrl.isNotBlank()) RemoteImage(m.imageUrl, "Фото", Modifier.size(240.dp))
            if (m.fileName.isNotBlank()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f, fill = false) lets a long file name shrink, so the download
                    // button stays in the row.
                    Text("${m.fileName} (${formatSize(m.fileSize)})", color = onBubble, modifier = Modifier.weight(1f, fill = false))
                    TextButton(onClick = onDownload) { Text("Скачать", color = onBubble, fontWeight = FontWeight.Bold) }
                }
            }
            if (m.text.isNotBlank()) Text(m.text, color = onBubble)
            Row(Modifier.align(Alignment.End)) {
                // The status is shown only on own messages: "read" shows as прочитано, and any
                // other value shows as отправлено.
                val status = if (mine) (if (m.status == "read") " · прочитано" else " · отправлено") else ""
                Text(formatTime(m.createdAt) + status, color = onBubble.copy(alpha = 0.75f), style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/**
 * Thresholds use powers of 1024: 1536 bytes gives "1.5 КБ", 1048576 gives "1.0 МБ", and anything
 * under 1024 stays in bytes. format uses the default locale, so the decimal separator may be a
 * comma.
 */
private fun formatSize(bytes: Long): String = when {
    bytes >= 1024 * 1024 -> "%.1f МБ".format(bytes / 1024.0 / 1024.0)
    bytes >= 1024 -> "%.1f КБ".format(bytes / 1024.0)
    else -> "$bytes Б"
}

/**
 * Shows a file dialog from a fresh AWT event, since a modal loop inside Compose's own dispatch breaks
 * it, and hands on the chosen file.
 */
internal fun chooseFile(title: String, mode: Int = FileDialog.LOAD, name: String? = null, onChosen: (File) -> Unit) =
    EventQueue.invokeLater {
        // null is cast to Frame? to pick the Frame constructor. Presetting file pre-fills the
        // suggested name. Making the modal dialog visible blocks until it closes, and file is null
        // after a cancel.
        val dialog = FileDialog(null as Frame?, title, mode).apply { file = name; isVisible = true }
        // The result is built from the chosen directory and file name. onChosen then runs on the
        // AWT event thread.
        dialog.file?.let { onChosen(File(dialog.directory, it)) }
    }
