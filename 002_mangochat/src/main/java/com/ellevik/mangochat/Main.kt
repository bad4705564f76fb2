package com.ellevik.mangochat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.ellevik.mangochat.data.prefs.ThemeMode
import com.ellevik.mangochat.di.AppContainer
import com.ellevik.mangochat.ui.theme.MangoChatTheme
import org.jetbrains.skia.Image

/**
 * remember keeps the decoded icon across recompositions instead of reading the resource again.
 */
@Composable
private fun rememberWindowIcon(): Painter? = remember {
    // 图标资源缺失或解码失败时返回 null，窗口不带图标。
    val bytes = App::class.java.getResourceAsStream("/mangochat_icon.png")?.readBytes()
    val bitmap = bytes?.let {
        // Undecodable bytes make makeFromEncoded throw; runCatching turns that into null so a bad
        // icon never stops startup.
        runCatching { Image.makeFromEncoded(it).toComposeImageBitmap() }.getOrNull()
    }
    bitmap?.let { BitmapPainter(it) }
}

/** 程序入口：创建应用容器并启动窗口应用。 */
fun main() {
    println("MangoChat: desktop app starting")
    // App.container must be set before application starts, since the composition below reads
    // App.container.themeSettings on its first frame.
    App.container = AppContainer()
    application {
        val icon = rememberWindowIcon()
        // DARK is only the initial value used until the settings flow emits, so the first frame
        // always renders dark.
        val themeMode by App.container.themeSettings.mode.collectAsState(ThemeMode.DARK)
        Window(onCloseRequest = ::exitApplication, state = rememberWindowState(width = 1080.dp, height = 720.dp), title = "MangoChat", icon = icon) {
            println("MangoChat: window created")
            MangoChatTheme(themeMode == ThemeMode.DARK) {
                DesktopRoot(::exitApplication)
            }
        }
    }
}
