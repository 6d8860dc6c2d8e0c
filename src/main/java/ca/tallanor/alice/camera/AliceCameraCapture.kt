/*
 * Hands out empty JPEG files in a private cache subfolder as content URIs under the app's
 * FileProvider authority. It maps such URIs back to files only when scheme, authority and name
 * pattern all match, then uses them for checking, deleting or expiring captures.
 */
package ca.tallanor.alice.camera

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.util.UUID

object AliceCameraCapture {
    private const val FOLDER = "alice-camera"
    /**
     * One day in milliseconds; cleanExpired deletes captures last modified before now minus this.
     */
    private const val TTL_MS = 86_400_000L
    /**
     * Matches only names that create produces: a dashless UUID gives 32 lowercase hex characters.
     */
    private val safeName = Regex("^capture_[a-f0-9]{32}\\.jpg$")

    private fun dir(context: Context) = File(context.cacheDir, FOLDER)

    @Throws(IOException::class)
    fun create(context: Context): Uri {
        val directory = dir(context).apply {
            if (!isDirectory && !mkdirs()) throw IllegalStateException("Cannot create private camera cache")
        }
        val file = File(directory, "capture_${UUID.randomUUID().toString().replace("-", "")}.jpg")
        if (!file.createNewFile()) throw IllegalStateException("Cannot create private photo")
        return try {
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        } catch (failure: RuntimeException) {
            // Removes the still-empty file so a failed URI lookup leaves no orphan behind.
            file.delete()
            throw failure
        }
    }

    private fun ownedFile(context: Context, uri: Uri): File? {
        if (uri.scheme != ContentResolver.SCHEME_CONTENT || uri.authority != "${context.packageName}.fileprovider") return null
        val name = uri.lastPathSegment ?: return null
        return if (safeName.matches(name)) File(dir(context), name) else null
    }

    fun isValid(context: Context, uri: Uri): Boolean {
        val file = ownedFile(context, uri) ?: return false
        // Zero length counts as invalid, since create leaves the file empty until something writes
        // it.
        return file.isFile && file.length() > 0L
    }

    fun discard(context: Context, uri: Uri) {
        ownedFile(context, uri)?.delete()
    }

    fun cleanExpired(context: Context) {
        val deadline = System.currentTimeMillis() - TTL_MS
        dir(context).listFiles()?.forEach { file ->
            if (file.isFile && safeName.matches(file.name) && file.lastModified() < deadline) file.delete()
        }
    }
}
