/*
 * Records one streamed reply's PCM audio to a pending file. A valid commit moves it into a single
 * replay file that later callers can open by key. A Capture's append, commit and abort lock on the
 * outer cache, so they serialize with begin, contains, open and clear. A Capture acts only while
 * it is still current, so one displaced by a newer begin or by clear becomes inert. Each commit
 * replaces the previous reply, and the in-memory record is dropped when the file no longer matches
 * it.
 */
package ca.tallanor.alice.audio

import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream

class LastReplyAudioCache(
    private val directory: File,
    private val maxBytes: Long = 8L * 1024L * 1024L
) {
    private data class Recording(val key: ReplyAudioKey, val format: ReplyPcmFormat, val bytes: Long)
    class ReplaySource(
        val key: ReplyAudioKey,
        val format: ReplyPcmFormat,
        val byteCount: Long,
        val input: InputStream
    ) : Closeable { override fun close() = input.close() }

    private val completeFile = File(directory, "last-reply.pcm")
    private val pendingFile = File(directory, "pending.pcm")
    private var complete: Recording? = null
    private var current: Capture? = null

    init {
        require(maxBytes > 0) { "Cache limit must be positive" }
        // Deletes files left by an earlier instance, since no Recording describes them.
        runCatching { pendingFile.delete(); completeFile.delete() }
    }

    @Synchronized
    fun begin(key: ReplyAudioKey, format: ReplyPcmFormat): Capture? {
        current?.abort()
        // The previous capture is aborted before validation, so even a rejected begin discards any
        // recording in progress.
        if (key.messageId.isBlank() || key.conversation.isBlank() || !format.supported) return null
        return Capture(key, format).also { current = it }
    }

    @Synchronized
    fun contains(key: ReplyAudioKey): Boolean {
        val recording = complete ?: return false
        // If the replay file was deleted or resized elsewhere, it fails this length check and the
        // stale record is forgotten.
        if (completeFile.isFile && completeFile.length() == recording.bytes) return recording.key == key
        complete = null
        return false
    }

    @Synchronized
    fun open(key: ReplyAudioKey): ReplaySource? {
        if (!contains(key)) return null
        val recording = complete ?: return null
        return runCatching {
            ReplaySource(key, recording.format, recording.bytes, FileInputStream(completeFile))
        }.onFailure { complete = null }.getOrNull()
    }

    @Synchronized
    fun clear() {
        current?.abort()
        complete = null
        runCatching { completeFile.delete() }
    }

    inner class Capture(
        val key: ReplyAudioKey,
        val format: ReplyPcmFormat
    ) {
        private var output: FileOutputStream? = null
        private var bytes = 0L
        var failure: String? = null
            private set

        fun append(chunk: ByteArray) {
            synchronized(this@LastReplyAudioCache) {
                // A capture that is no longer current, or an empty chunk, is ignored without
                // setting failure.
                if (current !== this || chunk.isEmpty()) return
                // With the 8 MiB default, a chunk that would push the total past 8,388,608 bytes
                // aborts the whole capture instead of truncating it.
                if (bytes + chunk.size > maxBytes) {
                    failure = "size_limit"
                    abort()
                    return
                }
                try {
                    if (output == null) {
                        if (!directory.isDirectory && !directory.mkdirs()) {
                            throw IllegalStateException("Cache directory unavailable")
                        }
                        output = FileOutputStream(pendingFile)
                    }
                    output!!.write(chunk)
                    bytes += chunk.size
                } catch (_: Exception) {
                    failure = "cache_write_failed"
                    abort()
                }
            }
        }

        fun commit(): Boolean = synchronized(this@LastReplyAudioCache) {
            if (current !== this) return false
            return try {
                output?.close()
                output = null
                // Rejects empty or partial-frame data. With 2-byte frames, 1001 bytes fails, as
                // does a pending file whose length differs from the bytes written.
                val intact = bytes > 0 && bytes % format.frameBytes == 0L && pendingFile.length() == bytes
                if (!intact) {
                    failure = "incomplete_pcm"
                    abort()
                    return false
                }
                if (!pendingFile.renameTo(completeFile)) throw IllegalStateException("Cache replacement failed")
                complete = Recording(key, format, bytes)
                // Current is cleared only after success, so abort can still delete the pending
                // file on any failure above.
                current = null
                true
            } catch (_: Exception) {
                failure = "cache_commit_failed"
                abort()
                false
            }
        }

        fun abort(): Unit = synchronized(this@LastReplyAudioCache) {
            // Repeated or stale aborts return here, so they never delete a newer capture's pending
            // file.
            if (current !== this) return
            current = null
            runCatching { output?.close() }
            output = null
            runCatching { pendingFile.delete() }
        }
    }
}
