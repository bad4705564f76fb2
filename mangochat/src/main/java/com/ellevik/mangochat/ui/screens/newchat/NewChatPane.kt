/*
 * Lets the user find people and open a chat: the notes-to-self chat, a private chat with a clicked
 * search result, or a group from checked results plus a name. Searching is driven by the query
 * state after a short pause. Each way of opening passes a suspend repository call to open, which
 * runs it in this pane's scope and either reports the chat id to onOpen or sets an error message.
 * Picked members are kept in a map by id, apart from the results, so they stay picked across
 * searches.
 */
package com.ellevik.mangochat.ui.screens.newchat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import com.ellevik.mangochat.data.model.Chat
import com.ellevik.mangochat.data.model.User
import com.ellevik.mangochat.ui.util.shownName
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Поиск людей: личный чат, группа или «Избранное»; [onOpen] получает id открываемого чата. */
@Composable
fun NewChatPane(onOpen: (String) -> Unit) {
    val repo = App.container.chatRepository
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<User>>(emptyList()) }
    var groupName by remember { mutableStateOf("") }
    var picked by remember { mutableStateOf<Map<String, User>>(emptyMap()) }
    var error by remember { mutableStateOf<String?>(null) }
    // Any exception from the create call turns into the same fixed message.
    val open: (suspend () -> Chat) -> Unit = { create ->
        scope.launch {
            runCatching { create() }
                .onSuccess { onOpen(it.id) }
                .onFailure { error = "Не удалось открыть чат" }
        }
    }
    // Each new query cancels the running effect, including its delay, so a search starts only
    // after the query has been unchanged for 300 ms.
    LaunchedEffect(query) {
        // A short pause, so that typing a word sends one search rather than one per letter.
        delay(300)
        // A blank query empties the list. Otherwise the trimmed query is searched, and any failure
        // also gives an empty list.
        results = if (query.isBlank()) emptyList() else runCatching { repo.searchUsers(query.trim()) }.getOrDefault(emptyList())
    }

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Новый чат", style = MaterialTheme.typography.titleLarge)
        OutlinedButton(onClick = { open { repo.getOrCreateSelfChat() } }) { Text("Избранное (заметки себе)") }
        Field(query, "Поиск по имени или email") { query = it }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        LazyColumn(Modifier.weight(1f)) {
            // Clicking the row opens a private chat, while the checkbox only changes the group
            // selection.
            items(results, key = { it.id }) { user ->
                Row(
                    Modifier.fillMaxWidth().clickable { open { repo.createPrivateChat(user.id) } }.padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Avatar(user.avatarUrl, user.shownName, 36.dp)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(user.shownName)
                        Text("@${user.username}", style = MaterialTheme.typography.bodySmall)
                    }
                    Text("В группу", style = MaterialTheme.typography.bodySmall)
                    Checkbox(
                        checked = user.id in picked,
                        onCheckedChange = { on -> picked = if (on) picked + (user.id to user) else picked - user.id },
                    )
                }
            }
        }
        // The picked users' names joined with commas, or a hint when no one is picked.
        Text("Группа: " + picked.values.joinToString { it.shownName }.ifEmpty { "отметьте участников" })
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) { Field(groupName, "Название группы") { groupName = it } }
            Spacer(Modifier.width(8.dp))
            // Enabled only with a non-blank name and at least one picked member. The name is sent
            // trimmed, and only the picked ids are sent.
            Button(
                onClick = { open { repo.createGroupChat(groupName.trim(), picked.keys.toList()) } },
                enabled = groupName.isNotBlank() && picked.isNotEmpty(),
            ) { Text("Создать группу") }
        }
    }
}
