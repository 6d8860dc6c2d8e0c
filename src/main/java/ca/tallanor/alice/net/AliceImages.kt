/*
 * Turns a content Uri into an upload-ready image and fetches images back from the Alice server
 * over HTTP. upload runs prepare on the IO dispatcher, which decodes, rotates, downsizes and
 * re-encodes the picture to fit 8 MiB, then POSTs the bytes and returns the server's image id with
 * a small preview. download requests the full image or its thumbnail and decodes it, yielding null
 * on any failure. Both build their endpoint through url and request, which derive the HTTP address
 * from the profile's websocket URL and attach a bearer token.
 */
package ca.tallanor.alice.net

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import ca.tallanor.alice.BuildConfig
import ca.tallanor.alice.data.AliceProfile
import java.io.ByteArrayOutputStream
import java.net.URI
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class AliceImages(private val context: Context, http: OkHttpClient) {
    /**
     * Derived from the injected client so its settings carry over, with a 45-second limit on each
     * whole call.
     */
    private val client = http.newBuilder().callTimeout(45, TimeUnit.SECONDS).build()
    data class Upload(val imageId: String, val preview: Bitmap)
    /**
     * Checked on the upload receipt and again before download, since the id becomes part of the
     * request path.
     */
    private val imageIdPattern = Regex("img_[A-Za-z0-9_-]{8,128}")

    private fun url(profile: AliceProfile, suffix: String): String {
        val input = URI(profile.serverUrl.trim())
        // Map the websocket scheme to its HTTP counterpart; cleartext only in debug builds.
        val isSecure = when (input.scheme?.lowercase(Locale.ROOT)) {
            "wss" -> true
            "ws" -> {
                require(BuildConfig.DEBUG) { "Cleartext image uploads are not permitted in release" }
                false
            }
            else -> throw IllegalStateException("Invalid Alice server URL")
        }
        // Rejects URLs without a host and any with embedded user credentials.
        require(input.host != null && input.userInfo == null)
        val query = "conversation=${profile.conversation}"
        return URI(
            if (isSecure) "https" else "http", null, input.host, input.port,
            "/aep/v1/images${if (suffix.isEmpty()) "" else "/$suffix"}",
            query, null
        ).toASCIIString()
    }

    private fun request(profile: AliceProfile, token: String, suffix: String) =
        Request.Builder().url(url(profile, suffix))
            .header("Authorization", "Bearer $token").header("Cache-Control", "no-store")

    /**
     * Opens the Uri three times: bounds only, then a sampled decode, then EXIF orientation; a
     * missing stream fails the first two with IllegalStateException.
     */
    private fun prepare(uri: Uri): Pair<ByteArray, Bitmap> {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri).also {
            check(it != null) { "Cannot read the selected image" }
        }.use { BitmapFactory.decodeStream(it, null, bounds) }
        val width = bounds.outWidth
        val height = bounds.outHeight
        // The pixel count is checked from the header alone, before any full decode allocates
        // memory.
        require(width > 0 && height > 0 && width.toLong() * height <= 40_000_000) { "Image dimensions are unsupported" }
        var sample = 1
        // Doubles the sample until both sides fit 3072: 8000x6000 needs sample 4, giving about
        // 2000x1500.
        while (width / sample > 3072 || height / sample > 3072) sample *= 2
        val rawBitmap = checkNotNull(resolver.openInputStream(uri).also {
            check(it != null) { "Cannot decode selected image" }
        }.use {
            BitmapFactory.decodeStream(
                it, null, BitmapFactory.Options().apply { inSampleSize = sample }
            )
        }) { "Cannot decode selected image" }
        // Unreadable or absent EXIF data falls back to no rotation.
        val orientation = runCatching {
            resolver.openInputStream(uri).also {
                check(it != null) { "Cannot read the selected image" }
            }.use {
                when (ExifInterface(it!!).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
                )) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                    else -> 0f
                }
            }
        }.getOrDefault(0f)
        val bitmap = if (orientation == 0f) rawBitmap else {
            val matrix = Matrix().apply { postRotate(orientation) }
            Bitmap.createBitmap(
                rawBitmap, 0, 0, rawBitmap.width,
                rawBitmap.height, matrix, true
            ).also { rawBitmap.recycle() }
        }
        // Caps the longest side at 3072 after rotation, e.g. 4000x3000 gives scale 0.768 and
        // 3072x2304; smaller images are kept as they are.
        val scale = minOf(3072f / bitmap.width, 3072f / bitmap.height, 1f)
        val encodedBitmap = if (scale >= 1f) bitmap else Bitmap.createScaledBitmap(
            bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1),
            (bitmap.height * scale).toInt().coerceAtLeast(1), true
        ).also { bitmap.recycle() }
        // A 3072x2304 image gives a scale of about 0.052 and a 160x120 preview.
        val previewScale = minOf(1f, 160f / maxOf(encodedBitmap.width, encodedBitmap.height))
        // A copy is taken even at full size because encodedBitmap is recycled before returning.
        val preview = if (previewScale == 1f) encodedBitmap.copy(Bitmap.Config.ARGB_8888, false)
        else Bitmap.createScaledBitmap(
            encodedBitmap, (encodedBitmap.width * previewScale).toInt().coerceAtLeast(1),
            (encodedBitmap.height * previewScale).toInt().coerceAtLeast(1), true
        )
        // Only a reported type of image/png keeps PNG; everything else is encoded as JPEG at
        // quality 88.
        val png = resolver.getType(uri).orEmpty().lowercase(Locale.ROOT) == "image/png"
        fun encode(format: Bitmap.CompressFormat, quality: Int) =
            ByteArrayOutputStream().use {
                check(encodedBitmap.compress(format, quality, it)) { "Image encoding failed" }
                it.toByteArray()
            }
        var data = encode(if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, if (png) 100 else 88)
        // An oversized first result is re-encoded as JPEG at quality 80; if still too large, the
        // require below fails.
        if (data.size > 8 * 1024 * 1024) data = encode(Bitmap.CompressFormat.JPEG, 80)
        encodedBitmap.recycle()
        require(data.isNotEmpty() && data.size <= 8 * 1024 * 1024) { "Image exceeds 8 MiB limit" }
        return data to preview
    }

    suspend fun upload(uri: Uri, profile: AliceProfile, token: String): Upload =
        withContext(Dispatchers.IO) {
            // The content type is read from the encoded bytes, since the fallback may have turned
            // a PNG into JPEG.
            val (data, preview) = prepare(uri)
            // PNG files start with the bytes 0x89 'P'.
            val type = if (data.size >= 8 && data[0] == 0x89.toByte() && data[1] == 0x50.toByte()) "image/png" else "image/jpeg"
            client.newCall(
                request(profile, token, "").header("Content-Type", type)
                    .post(data.toRequestBody(type.toMediaType())).build()
            ).execute().use {
                // Non-2xx responses and receipts without a well-formed image_id both throw, so
                // callers only receive a usable id.
                check(it.isSuccessful) { "Image upload failed (HTTP ${it.code})" }
                val imageId = JSONObject(it.body.string()).getString("image_id")
                require(imageIdPattern.matches(imageId)) { "Invalid image upload receipt" }
                Upload(imageId, preview)
            }
        }

    suspend fun download(imageId: String, profile: AliceProfile, token: String, full: Boolean = false): Bitmap? =
        withContext(Dispatchers.IO) {
            // Malformed ids return null without any network request.
            if (!imageIdPattern.matches(imageId)) return@withContext null
            // Network, status, size and decode failures all end as null rather than an exception.
            runCatching {
                client.newCall(request(profile, token, if (full) imageId else "$imageId/thumbnail").get().build())
                    .execute().use { response ->
                        if (!response.isSuccessful) return@runCatching null
                        val data = response.body.bytes()
                        // Bodies over 8 MiB are discarded without decoding.
                        if (data.size > 8 * 1024 * 1024) null
                        else BitmapFactory.decodeByteArray(data, 0, data.size)
                    }
            }.getOrNull()
        }
}
