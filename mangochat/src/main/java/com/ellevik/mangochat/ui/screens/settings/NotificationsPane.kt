/*
 * Lets the user set the notification schedule: a switch turns the schedule on, and two buttons
 * open a 24-hour time picker dialog for the window's start and end. Every control reads the prefs
 * flow of App.container.notificationSettings. Each change is saved in a coroutine as a copied
 * NotificationPrefs, and the screen only moves once the flow emits the saved value. Which bound is
 * being edited is kept only in the local picker state, and a null picker means no dialog is shown.
 */
package com.ellevik.mangochat.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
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
import com.ellevik.mangochat.data.prefs.NotificationPrefs
import kotlinx.coroutines.launch

/**
 * Picks which of the two stored minute values the open dialog reads and writes back.
 */
private enum class PickerTarget { Start, End }

/** Расписание уведомлений: вне окна новые сообщения не звучат. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotificationsPane() {
    val settings = App.container.notificationSettings
    // Until the flow first emits, settings.current supplies the value, so the first frame already
    // has a schedule to draw.
    val prefs by settings.prefs.collectAsState(initial = settings.current)
    var picker by remember { mutableStateOf<PickerTarget?>(null) }
    val scope = rememberCoroutineScope()
    // The save runs in the composition's scope and nothing here changes prefs directly, so the
    // switch and labels update only after the flow emits the new prefs.
    val save: (NotificationPrefs) -> Unit = { scope.launch { settings.save(it) } }

    Column(Modifier.fillMaxSize().padding(16.dp).widthIn(max = 480.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Уведомления", style = MaterialTheme.typography.titleLarge)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Звучать только по расписанию", Modifier.weight(1f))
            Switch(checked = prefs.enabled, onCheckedChange = { save(prefs.copy(enabled = it)) })
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // While the schedule is off, both time buttons are disabled, but the stored times are
            // kept and still shown.
            OutlinedButton(onClick = { picker = PickerTarget.Start }, enabled = prefs.enabled) { Text("С ${hhmm(prefs.startMinutes)}") }
            OutlinedButton(onClick = { picker = PickerTarget.End }, enabled = prefs.enabled) { Text("До ${hhmm(prefs.endMinutes)}") }
        }
    }

    // The dialog is composed outside the Column and only while a target is set.
    picker?.let { target ->
        val minutes = if (target == PickerTarget.Start) prefs.startMinutes else prefs.endMinutes
        // The stored minutes are split into hour and minute, so 1290 opens the dial at 21:30. When
        // the dialog closes and opens again, this block runs anew and the dial starts from the
        // stored value.
        val state = rememberTimePickerState(minutes / 60, minutes % 60, is24Hour = true)
        // Confirm turns the dial back into minutes since midnight (21:30 gives 21 * 60 + 30 =
        // 1290), saves only the chosen bound and closes. Dismissing or Cancel closes without
        // saving.
        AlertDialog(
            onDismissRequest = { picker = null },
            title = { Text(if (target == PickerTarget.Start) "Начало" else "Конец") },
            text = { TimePicker(state) },
            confirmButton = {
                TextButton(onClick = {
                    val picked = state.hour * 60 + state.minute
                    save(if (target == PickerTarget.Start) prefs.copy(startMinutes = picked) else prefs.copy(endMinutes = picked))
                    picker = null
                }) { Text("Готово") }
            },
            dismissButton = { TextButton(onClick = { picker = null }) { Text("Отмена") } },
        )
    }
}

/**
 * Zero-pads hours and minutes, so 545 gives 09:05.
 */
private fun hhmm(minutes: Int) = "%02d:%02d".format(minutes / 60, minutes % 60)
