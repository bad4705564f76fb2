package com.ellevik.mangochat.ui.screens.settings

/**
 * Private to this file, so no code outside it can name these values.
 */
private enum class PickerTarget { Start, End }
