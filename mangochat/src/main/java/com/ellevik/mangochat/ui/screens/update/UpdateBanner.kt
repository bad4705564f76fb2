/*
 * Shows a banner for an available update using two UpdateController flows. The offered update
 * hides the whole banner when it is null. The install state adds a progress bar, an error or a
 * done note under the buttons. Install passes onExit on to the controller, and Hide calls dismiss.
 */
package com.ellevik.mangochat.ui.screens.update

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ellevik.mangochat.updater.InstallState
import com.ellevik.mangochat.updater.UpdateController

/** Полоса о новой версии; [onExit] закрывает программу, когда установщик запущен. */
@Composable
fun UpdateBanner(updates: UpdateController, onExit: () -> Unit) {
    val info by updates.update.collectAsState()
    val install by updates.installState.collectAsState()
    // Returning early composes nothing, so the banner takes no space when no update is offered.
    val update = info ?: return
    Column(
        Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.primaryContainer).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        val onBanner = MaterialTheme.colorScheme.onPrimaryContainer
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Доступна версия ${update.version}", color = onBanner, style = MaterialTheme.typography.titleSmall)
                if (update.notes.isNotBlank()) Text(update.notes, color = onBanner, style = MaterialTheme.typography.bodySmall)
            }
            // Install is blocked only while downloading, so after Failed or Done it can be pressed
            // again.
            Button(onClick = { updates.install(onExit) }, enabled = install !is InstallState.Downloading) { Text("Установить") }
            TextButton(onClick = { updates.dismiss() }) { Text("Скрыть", color = onBanner) }
        }
        when (val s = install) {
            is InstallState.Downloading -> {
                // The bar and the label share one progress fraction, and toInt truncates, so 0.427
                // is shown as 42%.
                LinearProgressIndicator(progress = { s.progress }, modifier = Modifier.fillMaxWidth())
                Text("Загрузка: ${(s.progress * 100).toInt()}%", color = onBanner, style = MaterialTheme.typography.bodySmall)
            }
            is InstallState.Failed -> Text("Ошибка обновления: ${s.message}", color = MaterialTheme.colorScheme.error)
            InstallState.Done -> Text("Установщик запущен", color = onBanner)
            // Idle adds nothing below the buttons.
            InstallState.Idle -> {}
        }
    }
}
