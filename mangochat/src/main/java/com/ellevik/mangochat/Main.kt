/*
 * Starts the desktop app by building the shared container first, then opening one window whose
 * theme follows the theme-settings mode flow and whose content is the root screen.
 */
package com.ellevik.mangochat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import androidx.compose.ui.window.Window
import com.ellevik.mangochat.build.Version
import com.ellevik.mangochat.data.prefs.ThemeMode
import com.ellevik.mangochat.di.AppContainer
import com.ellevik.mangochat.ui.theme.MangoChatTheme
import org.jetbrains.skia.Image

@Composable
private fun rememberWindowIcon(): Painter? = remember {
    // A missing resource or undecodable bytes give null, so the window opens without an icon
    // instead of failing.
    App::class.java.getResourceAsStream("/mangochat_icon.png")?.use { it.readBytes() }
        ?.let { runCatching { Image.makeFromEncoded(it).toComposeImageBitmap() }.getOrNull() }
        ?.let(::BitmapPainter)
}

/** Точка входа: создаёт контейнер приложения и запускает оконное приложение. */
fun main() {
    println("MangoChat: desktop app starting, version ${Version.VERSION}")
    // Must run before application, since the composition below reads App.container.
    App.container = AppContainer()
    application {
        val icon = rememberWindowIcon()
        // Until the flow emits, the window is drawn dark.
        val mode by App.container.themeSettings.mode.collectAsState(initial = ThemeMode.DARK)
        Window(
            onCloseRequest = ::exitApplication,
            state = rememberWindowState(width = 1080.dp, height = 720.dp),
            title = "MangoChat v${Version.VERSION}",
            icon = icon,
        ) {
            println("MangoChat: window created")
            MangoChatTheme(darkTheme = mode == ThemeMode.DARK) {
                // Closing the window and DesktopRoot's exit both end the whole application.
                DesktopRoot(onExit = ::exitApplication)
            }
        }
    }
}
