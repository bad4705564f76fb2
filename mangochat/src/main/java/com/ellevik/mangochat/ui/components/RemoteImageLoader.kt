/*
 * Downloads images over HTTP on the IO dispatcher, decodes them with Skia and keeps the results in
 * an LRU cache bounded by estimated bitmap size. load checks the cache first, then fetches and
 * decodes, and caches only successful decodes; every failure becomes null. The cache and its byte
 * counter change only under lock.
 */
package com.ellevik.mangochat.ui.components

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image
import java.net.HttpURLConnection
import java.net.URL

object RemoteImageLoader {
    // Смена токена очищает кэш
    @Volatile
    var authToken: (() -> String?)? = null
        set(value) {
            field = value
            // Bitmaps fetched with the old token are dropped, so they are not served under the new
            // one.
            synchronized(lock) {
                cache.clear()
                cacheBytes = 0L
            }
        }

    /**
     * 30 MiB; at 4 bytes per pixel a 1024x1024 bitmap counts as 4 MiB, so about seven such bitmaps
     * fit.
     */
    private const val MAX_CACHE_BYTES = 30L * 1024L * 1024L

    private val lock = Any()

    // url изображения -> ImageBitmap
    private val cache: LinkedHashMap<String, ImageBitmap> = LinkedHashMap(16, 0.75f, true)
    /**
     * Sum of bytesEstimate over the cached entries, kept in step by putCache and reset together
     * with the cache.
     */
    private var cacheBytes: Long = 0L

    private fun ImageBitmap.bytesEstimate(): Long {
        // Битмап Skia занимает около width*height*4 байт (RGBA8888)
        return width.toLong() * height.toLong() * 4L
    }

    private fun putCache(url: String, bmp: ImageBitmap) {
        synchronized(lock) {
            // When an entry is replaced, the old estimate is subtracted first so the counter does
            // not count both bitmaps.
            val old = cache.put(url, bmp)
            if (old != null) {
                cacheBytes -= old.bytesEstimate()
            }
            cacheBytes += bmp.bytesEstimate()

            // Вытеснение по LRU
            if (cacheBytes > MAX_CACHE_BYTES) {
                // The map is in access order, so iteration starts with the least recently read or
                // written entry; reads in getCache also refresh an entry.
                val it = cache.entries.iterator()
                while (cacheBytes > MAX_CACHE_BYTES && it.hasNext()) {
                    val e = it.next()
                    it.remove()
                    cacheBytes -= e.value.bytesEstimate()
                }
            }
        }
    }

    private fun getCache(url: String): ImageBitmap? = synchronized(lock) { cache[url] }

    private suspend fun fetch(url: String): ByteArray? = withContext(Dispatchers.IO) {
        runCatching {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 20_000
                useCaches = true
                // The token goes to the chat server alone; images from other hosts are fetched
                // without it.
                if (url.startsWith("https://chat.service.example/")) {
                    authToken?.invoke()?.let { setRequestProperty("Authorization", "Bearer $it") }
                }
            }
            // Any exception, including connection failures and error HTTP statuses that make
            // inputStream throw, becomes null through getOrNull.
            conn.inputStream.use { it.readBytes() }
        }.getOrNull()
    }

    suspend fun load(url: String): ImageBitmap? {
        getCache(url)?.let { return it }

        val bytes = fetch(url) ?: return null
        // Bytes that fail to decode give null and are not cached, so a later call fetches them
        // again.
        val bmp = runCatching {
            Image.makeFromEncoded(bytes).toComposeImageBitmap()
        }.getOrNull()
        if (bmp != null) {
            putCache(url, bmp)
        }
        return bmp
    }
}
