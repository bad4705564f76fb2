/*
 * Formats ISO-8601 instants as local HH:mm time or as a Russian long date, returning an empty
 * string when parsing fails.
 */
package com.ellevik.mangochat.ui.util

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The system zone is captured once, when these formatters are created.
 */
private val timeFormatter = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault())
private val dateFormatter = DateTimeFormatter
    .ofPattern("d MMMM yyyy", Locale("ru"))
    .withZone(ZoneId.systemDefault())

fun formatTime(iso: String): String = try {
    timeFormatter.format(Instant.parse(iso))
} catch (_: Exception) {
    ""
}

fun formatDate(iso: String): String = try {
    dateFormatter.format(Instant.parse(iso))
} catch (_: Exception) {
    ""
}
