/*
 * Lists the two theme choices that ThemeSettings stores by constant name.
 */
package com.ellevik.mangochat.data.prefs

/**
 * Renaming a constant makes saved values fall back to DARK.
 */
enum class ThemeMode { LIGHT, DARK }
