/*
 * Shows an image from a URL in Compose. The bitmap is held in state keyed on the URL, and a
 * launched effect fills it from RemoteImageLoader. Until then, an empty Box with the same modifier
 * keeps the layout space.
 */
package com.ellevik.mangochat.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale

/**
 * Удалённое изображение: [RemoteImageLoader] скачивает и декодирует его; до конца загрузки
 * на его месте пустой Box.
 */
@Composable
fun RemoteImage(
    url: String,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
) {
    // Keyed on url, so a new URL starts again from null instead of briefly showing the previous
    // bitmap.
    val state = remember(url) { mutableStateOf<ImageBitmap?>(null) }

    // Restarts on a URL change and cancels the earlier load; a null result from a failed load
    // leaves the empty Box in place.
    LaunchedEffect(url) {
        state.value = RemoteImageLoader.load(url)
    }

    val bmp = state.value
    if (bmp != null) {
        Image(
            bitmap = bmp,
            contentDescription = contentDescription,
            modifier = modifier,
            alignment = Alignment.Center,
            contentScale = contentScale,
        )
    } else {
        Box(modifier)
    }
}
