package com.ellevik.mangochat.build

/** App version string. */
object Version { const val VERSION = "1.0.3" }
