package com.ellevik.mangochat.data.remote

// Версии вида "x.y.z" — сравниваем покомпонентно как числа.
fun isVersionNewer(manifest: String, current: String): Boolean {
    // Parts that are not numbers are dropped, and missing parts count as zero, so "1.2" equals
    // "1.2.0" and "1.10" is newer than "1.9".
    val m = manifest.split(".").mapNotNull { it.toLongOrNull() }
    val c = current.split(".").mapNotNull { it.toLongOrNull() }
    val len = maxOf(m.size, c.size)
    for (i in 0 until len) {
        val mi = m.getOrElse(i) { 0L }
        val ci = c.getOrElse(i) { 0L }
        if (mi != ci) return mi > ci
    }
    return false
}
