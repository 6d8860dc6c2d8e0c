package ca.tallanor.alice.media

import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata

import ca.tallanor.alice.BuildConfig

import java.io.IOException
import java.net.URI
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import okio.Buffer

import org.json.JSONObject

/**
 * Wraps the caller's OkHttpClient in a derived client with its own timeouts and redirect policy.
 */
class PhoneMediaManifestClient(baseClient: OkHttpClient) {
    /**
     * Redirects are off, so only the validated URL is ever contacted. A 3xx answer is not a
     * success and ends up as a manifest_http_ reason.
     */
    private val client = baseClient.newBuilder()
        .callTimeout(15, TimeUnit.SECONDS)
        .connectTimeout(7, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Downloads and validates the media manifest at [manifestUrl]. When [trustedMediaOrigins]
     * is empty, the manifest host must match the host of [aepServerUrl].
     */
    suspend fun fetch(
        manifestUrl: String,
        aepServerUrl: String,
        trustedMediaOrigins: Set<String> = emptySet(),
    ): PhoneMediaManifest = withContext(Dispatchers.IO) {
        // Validation runs before any network call, so a rejected URL is never requested.
        val manifest = validateManifestUrl(manifestUrl, aepServerUrl, trustedMediaOrigins)
        // The first capture group of MANIFEST_PATH becomes the token. It is matched here against
        // the decoded path, while validation checked the raw path, so the token exists only when
        // both forms match.
        val token = MANIFEST_PATH.matchEntire(manifest.path)?.groupValues?.get(1)
            ?: throw PhoneMediaException("invalid_manifest_url", "Media manifest path is invalid")
        // Only IOExceptions from connecting or reading are caught and rewrapped as
        // manifest_io_failed.
        try {
            client.newCall(
                Request.Builder()
                    .url(manifest.toString())
                    .header("Accept", "application/json")
                    .get()
                    .build(),
            ).execute().use { response ->
                if (!response.isSuccessful) {
                    // The status is part of the reason code, so a 404 gives manifest_http_404.
                    throw PhoneMediaException(
                        "manifest_http_${response.code}",
                        "Media manifest request failed",
                    )
                }
                // contentLength is -1 when the length is not declared, so this rejects only bodies
                // that declare an oversize length up front. Chunked bodies are capped by the loop
                // below.
                val length = response.body.contentLength()
                if (length > MAX_MANIFEST_BYTES) {
                    throw PhoneMediaException("manifest_too_large", "Media manifest is too large")
                }
                val bytes = run {
                    // Read one byte past the limit so chunked responses cannot grow unbounded.
                    val buffer = Buffer()
                    val source = response.body.source()
                    // The read is capped at MAX_MANIFEST_BYTES + 1 bytes. Such a body is read in full
                    // and rejected below, while a body of exactly MAX_MANIFEST_BYTES passes.
                    var remaining = MAX_MANIFEST_BYTES + 1
                    // Each read asks for at most 8192 bytes or whatever is left, so the total
                    // never passes MAX_MANIFEST_BYTES + 1, even when the server keeps sending.
                    while (remaining > 0L) {
                        val read = source.read(buffer, minOf(8192L, remaining))
                        // -1 marks end of stream. A short body simply stops the loop early.
                        if (read == -1L) break
                        remaining -= read
                    }
                    buffer.readByteArray()
                }
                // Only a body that reached the extra byte gets here, so this separates an
                // over-limit stream from one that is exactly at the limit.
                if (bytes.size > MAX_MANIFEST_BYTES) {
                    throw PhoneMediaException("manifest_too_large", "Media manifest is too large")
                }
                // Any parse failure is reported as invalid_manifest_json, and so is a top-level
                // value that is not an object.
                val root = runCatching { JSONObject(bytes.toString(Charsets.UTF_8)) }
                    .getOrElse {
                        throw PhoneMediaException(
                            "invalid_manifest_json",
                            "Media manifest is not valid JSON",
                        )
                    }

                // A missing or non-numeric version reads as -1, so only an explicit version 1 is
                // accepted.
                if (root.optInt("version", -1) != 1) {
                    throw PhoneMediaException(
                        "unsupported_manifest_version",
                        "Media manifest version is unsupported",
                    )
                }
                // optJSONArray gives null both when tracks is absent and when it is not an array.
                val tracks = root.optJSONArray("tracks")
                    ?: throw PhoneMediaException("manifest_tracks_missing", "Media manifest has no tracks")
                // An empty track list is rejected as well as one longer than MAX_TRACKS.
                if (tracks.length() !in 1..MAX_TRACKS) {
                    throw PhoneMediaException("invalid_track_count", "Media manifest track count is invalid")
                }
                // track_count is optional: it defaults to the real length, so omitting it passes.
                // Three tracks with track_count 4 fail.
                val advertisedTrackCount = root.optInt("track_count", tracks.length())
                if (advertisedTrackCount != tracks.length()) {
                    throw PhoneMediaException(
                        "track_count_mismatch",
                        "Media manifest track count does not match",
                    )
                }

                val items = ArrayList<MediaItem>(tracks.length())
                repeat(tracks.length()) { index ->
                    val track = tracks.optJSONObject(index)
                        ?: throw PhoneMediaException("invalid_track", "Media manifest contains an invalid track")
                    // A missing id reads as -1. Zero and negative ids are rejected too.
                    val id = track.optLong("id", -1L)
                    if (id <= 0L) {
                        throw PhoneMediaException("invalid_track_id", "Media manifest contains an invalid track ID")
                    }
                    // Each stream URL must point to this manifest's token and this track's own id.
                    val stream = validateStreamUrl(track.optString("stream_url").trim(), manifest, token, id)
                    // A blank or missing cache key becomes null and no custom key is set. A
                    // non-blank key must match CACHE_KEY in full.
                    val cacheKey = track.optString("cache_key").trim()
                        .takeIf(String::isNotBlank)
                        ?.also {
                            if (!CACHE_KEY.matches(it)) {
                                throw PhoneMediaException("invalid_cache_key", "Media manifest contains an invalid cache key")
                            }
                        }
                    // A blank title falls back to the id, so track 7 shows as "Track 7".
                    val metadata = MediaMetadata.Builder()
                        .setTitle(track.optString("title").trim().ifBlank { "Track $id" })
                        .apply {
                            // Artist and album are set only when non-blank, leaving the builder
                            // defaults otherwise.
                            track.optString("artist").trim().takeIf { it.isNotBlank() }?.let(this::setArtist)
                            track.optString("album").trim().takeIf { it.isNotBlank() }?.let(this::setAlbumTitle)
                        }
                        .build()
                    // The media id is the decimal track id, so ids from the manifest carry through
                    // to the player.
                    items.add(
                        MediaItem.Builder()
                            .setMediaId(id.toString())
                            .setUri(stream.toString())
                            .apply { cacheKey?.let(this::setCustomCacheKey) }
                            .setMediaMetadata(metadata)
                            .build(),
                    )
                }
                // The count passed here is the number of built items, which equals the validated
                // track_count.
                PhoneMediaManifest(items, items.size)
            }
        } catch (e: IOException) {
            // Only the exception class name goes into the message, not its text.
            throw PhoneMediaException(
                "manifest_io_failed",
                "Media manifest connection failed: ${e.javaClass.simpleName}",
            )
        }
    }

    private fun validateManifestUrl(
        value: String,
        aepServerUrl: String,
        trustedMediaOrigins: Set<String>,
    ): URI {
        val raw = value.trim()
        // The 4096-character limit applies after trimming.
        if (raw.isBlank() || raw.length > 4096) {
            throw PhoneMediaException("invalid_manifest_url", "Media manifest URL is invalid")
        }
        val manifest = parseAbsolute(raw, "invalid_manifest_url")
        // The server URL is parsed even when trusted origins are given, so a malformed server URL
        // always fails with invalid_aep_server.
        val aep = parseAbsolute(aepServerUrl.trim(), "invalid_aep_server")
        val scheme = manifest.scheme.lowercase(Locale.ROOT)
        // Plain http is accepted only in debug builds.
        if (scheme != "https" && !(BuildConfig.DEBUG && scheme == "http")) {
            throw PhoneMediaException("untrusted_manifest_scheme", "Media manifest transport is not trusted")
        }
        // A URL with user info, a query or a fragment is rejected, as is one whose raw path does
        // not match MANIFEST_PATH in full.
        if (
            manifest.rawUserInfo != null ||
            manifest.rawQuery != null ||
            manifest.rawFragment != null ||
            !MANIFEST_PATH.matches(manifest.rawPath.orEmpty())
        ) {
            throw PhoneMediaException("invalid_manifest_url", "Media manifest URL is invalid")
        }
        // Entries that do not canonicalize are dropped silently.
        val trustedOrigins = trustedMediaOrigins
            .mapNotNullTo(mutableSetOf(), ::canonicalTrustedOrigin)
        when {
            // Origins advertised by the server must match the manifest origin exactly.
            trustedMediaOrigins.isNotEmpty() &&
                (trustedOrigins.isEmpty() || canonicalOrigin(manifest) !in trustedOrigins) -> {
                throw PhoneMediaException(
                    "untrusted_manifest_origin",
                    "Media manifest origin is not authorized by the Alice server",
                )
            }
            // Without advertised origins, the manifest host must match the Alice server host.
            trustedMediaOrigins.isEmpty() &&
                !manifest.host.equals(aep.host, ignoreCase = true) -> {
                // This fallback compares only hosts, ignoring case; scheme and port are not
                // compared here.
                throw PhoneMediaException("untrusted_manifest_host", "Media manifest host does not match the Alice server")
            }
        }
        return manifest
    }

    /**
     * Returns null for entries that do not parse, are not absolute or have no host. The same
     * applies to entries that carry user info, a query or a fragment, whose path is anything other
     * than empty or "/", or whose scheme is not http or https.
     */
    private fun canonicalTrustedOrigin(value: String): String? {
        val uri = runCatching { URI(value.trim()) }.getOrNull() ?: return null
        if (
            !uri.isAbsolute ||
            uri.host.isNullOrBlank() ||
            uri.rawUserInfo != null ||
            uri.rawQuery != null ||
            uri.rawFragment != null ||
            uri.rawPath.orEmpty() !in setOf("", "/") ||
            uri.scheme.lowercase(Locale.ROOT) !in setOf("http", "https")
        ) {
            return null
        }
        return canonicalOrigin(uri)
    }

    private fun canonicalOrigin(uri: URI): String {
        val scheme = uri.scheme.lowercase(Locale.ROOT)
        val host = uri.host.lowercase(Locale.ROOT)
        val defaultPort = if (scheme == "https") 443 else 80
        val port = uri.effectivePort()
        val authorityHost = if (':' in host) "[$host]" else host
        return if (port == defaultPort) {
            "$scheme://$authorityHost"
        } else {
            "$scheme://$authorityHost:$port"
        }
    }

    private fun validateStreamUrl(
        value: String,
        manifest: URI,
        token: String,
        trackId: Long,
    ): URI {
        val stream = parseAbsolute(value, "invalid_stream_url")
        // Any difference in scheme, host or effective port from the manifest, or any user info,
        // query or fragment, counts as escaping the origin.
        if (!stream.sameOrigin(manifest) || stream.rawUserInfo != null || stream.rawQuery != null || stream.rawFragment != null) {
            throw PhoneMediaException("untrusted_stream_url", "Media stream URL escaped the authorized manifest origin")
        }
        // With token abc and track 7 the only accepted raw path is
        // /v1/media/manifests/abc/tracks/7. Extra slashes or encoded characters fail the check.
        val expected = "/v1/media/manifests/$token/tracks/$trackId"
        if (stream.rawPath != expected) {
            throw PhoneMediaException("invalid_stream_url", "Media stream URL is outside the authorized manifest")
        }
        return stream
    }

    /**
     * Syntax errors and URLs without a scheme or host both raise the caller's reason code.
     */
    private fun parseAbsolute(value: String, reason: String): URI {
        val uri = runCatching { URI(value) }.getOrElse {
            throw PhoneMediaException(reason, "Media URL is invalid")
        }
        if (!uri.isAbsolute || uri.host.isNullOrBlank()) {
            throw PhoneMediaException(reason, "Media URL must be absolute")
        }
        return uri
    }

    private fun URI.sameOrigin(other: URI): Boolean =
        scheme.equals(other.scheme, ignoreCase = true) &&
            host.equals(other.host, ignoreCase = true) &&
            effectivePort() == other.effectivePort()

    /**
     * URI reports -1 when no port is given; https then defaults to 443 and every other scheme to
     * 80.
     */
    private fun URI.effectivePort(): Int =
        if (port >= 0) port else if (scheme.equals("https", ignoreCase = true)) 443 else 80
}
