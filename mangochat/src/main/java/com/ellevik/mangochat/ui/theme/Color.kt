/*
 * Fixed, fully opaque ARGB brand colors that the light and dark color schemes in Theme.kt build
 * on.
 */
package com.ellevik.mangochat.ui.theme

import androidx.compose.ui.graphics.Color

val MangoOrange = Color(0xFFFF6A00)
val MangoOrangeDark = Color(0xFFE05C00)
val MangoYellow = Color(0xFFFFB020)
val MangoGreen = Color(0xFF2EAA3F)
val MangoDark = Color(0xFF212121)

val ChatBubbleIn = Color(0xFFFF6A00)
val ChatBubbleOut = Color(0xFFF0F0F2)
