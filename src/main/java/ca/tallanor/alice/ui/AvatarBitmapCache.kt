package ca.tallanor.alice.ui

import android.graphics.Bitmap
import android.util.LruCache

/**
 * Decoded avatar frames keyed by asset and target size, shared by composition and the decode on
 * Dispatchers.IO. LruCache synchronizes its own reads and writes; the oldest frames go past 32 MiB.
 */
internal object AvatarBitmapCache {
    private val cache = object : LruCache<String, Bitmap>(32 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    fun get(key: String): Bitmap? = cache.get(key)

    fun put(key: String, bitmap: Bitmap) {
        cache.put(key, bitmap)
    }
}
