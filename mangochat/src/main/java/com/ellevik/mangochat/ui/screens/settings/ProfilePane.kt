/*
 * Shows the profile settings. The avatar and display name are saved through ProfileViewModel, and
 * the dark theme and chat sounds are stored in the container's settings objects. The view model's
 * state, the pending avatar URL, the theme mode and the sounds flag are all collected as Compose
 * state, while the name being typed stays in local state until Save. An uploaded photo appears
 * first as pendingAvatarUrl and reaches the profile only when Save passes it to vm.save together
 * with the name.
 */
package com.ellevik.mangochat.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ellevik.mangochat.App
import com.ellevik.mangochat.Avatar
import com.ellevik.mangochat.Field
import com.ellevik.mangochat.data.model.User
import com.ellevik.mangochat.data.prefs.ThemeMode
import com.ellevik.mangochat.rememberViewModel
import com.ellevik.mangochat.ui.screens.chat.chooseFile
import com.ellevik.mangochat.ui.viewmodel.ProfileViewModel
import kotlinx.coroutines.launch

/** Профиль, тема и звуки. */
@Composable
fun ProfilePane(me: User) {
    val container = App.container
    // The view model is built from the chat, session and auth objects of the single App.container.
    val vm = rememberViewModel { ProfileViewModel(container.chatRepository, container.sessionManager, container.authRepository) }
    val state by vm.state.collectAsState()
    val pendingAvatar by vm.pendingAvatarUrl.collectAsState()
    // Until the theme flow emits, themeSettings.current supplies the mode, so the switch has a
    // position on the first frame.
    val mode by container.themeSettings.mode.collectAsState(initial = container.themeSettings.current)
    // collectAsState is called without an initial value, which Compose allows only for a
    // StateFlow, so the sounds flag always has a current value.
    val sounds by container.soundSettings.enabled.collectAsState()
    // remember has no key here, so the field starts from the name passed in and keeps the typed
    // text even if me changes later.
    var displayName by remember { mutableStateOf(me.displayName) }
    var saved by remember { mutableStateOf(false) }
    var soundError by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // The effect is keyed on isSaved. When isSaved turns true, the local note is set and the view
    // model is asked to clear the flag, so each save shows the note once and a later save can
    // raise it again.
    LaunchedEffect(state.isSaved) {
        if (state.isSaved) {
            saved = true
            vm.consumeSaved()
        }
    }
    // A freshly uploaded avatar takes priority over the stored one, both in the preview and in
    // what Save sends.
    val avatar = pendingAvatar ?: me.avatarUrl

    Column(Modifier.fillMaxSize().padding(16.dp).widthIn(max = 480.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Профиль", style = MaterialTheme.typography.titleLarge)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // When the typed name is blank, the avatar is labelled with the username.
            Avatar(avatar, displayName.ifBlank { me.username }, 72.dp)
            Spacer(Modifier.width(12.dp))
            // The chosen file is read whole into memory before the upload starts.
            OutlinedButton(onClick = { chooseFile("Выберите фото") { vm.uploadAvatar(it.readBytes()) } }) { Text("Сменить фото") }
        }
        // Any edit clears the saved note, so the note never refers to text that was typed after
        // the save.
        Field(displayName, "Отображаемое имя") { displayName = it; saved = false }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The button is disabled while the view model reports isSaving, so a second save
            // cannot start until the first one ends.
            Button(onClick = { vm.save(displayName, avatar) }, enabled = !state.isSaving) { Text("Сохранить") }
            Spacer(Modifier.width(12.dp))
            if (state.isSaving) CircularProgressIndicator()
            if (saved) Text("Сохранено", color = MaterialTheme.colorScheme.secondary)
        }
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Тёмная тема", Modifier.weight(1f))
            Switch(checked = mode == ThemeMode.DARK, onCheckedChange = { dark ->
                scope.launch { container.themeSettings.save(if (dark) ThemeMode.DARK else ThemeMode.LIGHT) }
            })
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Звуки в чатах", Modifier.weight(1f))
            Switch(checked = sounds, onCheckedChange = { on ->
                soundError = null
                scope.launch { container.soundSettings.set(on).onFailure { soundError = "Не удалось изменить настройку звука" } }
            })
        }
        soundError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        OutlinedButton(onClick = { vm.logout() }) { Text("Выйти") }
    }
}
