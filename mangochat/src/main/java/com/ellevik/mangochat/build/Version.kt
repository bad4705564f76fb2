package com.ellevik.mangochat.build

/** App version string; the update checker compares server releases against it. */
object Version {
    /**
     * Must stay comparable by isVersionNewer against server release strings.
     */
    const val VERSION = "1.0.3"
}
