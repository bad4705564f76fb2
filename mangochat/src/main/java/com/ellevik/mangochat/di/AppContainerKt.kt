@file:JvmName("AppContainerKt")

package com.ellevik.mangochat.di

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import java.io.File

/**
 * DataStore permits one active instance per file, so open each name once; "chat" maps to
 * ~/.mangochat/chat.preferences_pb.
 */
internal fun dataStore(name: String): DataStore<Preferences> {
    val dir = File(System.getProperty("user.home"), ".mangochat").apply { mkdirs() }
    return PreferenceDataStoreFactory.create(
        scope = CoroutineScope(Dispatchers.IO + SupervisorJob()),
        produceFile = { File(dir, "$name.preferences_pb") }
    )
}
