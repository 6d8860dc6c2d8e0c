/*
 * Tracks the phone's location context: whether a refresh may run, which Wi-Fi network is
 * connected, the latest location fix and a coarse place name for it. A connectivity callback
 * writes the volatile Wi-Fi fields and calls onStateChanged, and homeWifiMatch and contextJson
 * read those fields later. refresh asks each enabled provider in turn for a current fix, keeps the
 * best one in lastFix, then reverse-geocodes it into lastPlace. refreshWifiObservation has to run
 * again after permission or location-setting changes, because the callback registers only with
 * precise permission and location services on.
 */
package ca.tallanor.alice.location

import android.Manifest
import android.app.KeyguardManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.CancellationSignal
import android.os.PowerManager
import android.os.SystemClock
import java.time.ZoneId
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Reports whether a location refresh is allowed: only while the UI is visible,
 * the phone is interactive and unlocked, and system location services are enabled.
 */
class PhoneLocationContext(
    private val context: Context,
    private val onStateChanged: () -> Unit = {},
) {
    private val locationManager = context.getSystemService(LocationManager::class.java)
    private val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
    private val powerManager = context.getSystemService(PowerManager::class.java)
    private val keyguardManager = context.getSystemService(KeyguardManager::class.java)

    @Volatile private var observedWifiSsid: String? = null
    // Tri-state: null means nothing is known yet or the callback is not registered, true comes
    // from a Wi-Fi capability update, and false comes from losing the observed network.
    @Volatile private var observedWifiConnected: Boolean? = null
    @Volatile private var observedWifiNetwork: Network? = null
    @Volatile private var lastFix: Location? = null
    @Volatile private var lastPlace: NamedPlace? = null
    private var wifiCallbackRegistered = false

    // FLAG_INCLUDE_LOCATION_INFO asks the platform to put location-sensitive details such as the
    // SSID into transportInfo instead of redacting them.
    private val wifiCallback = object : ConnectivityManager.NetworkCallback(
        ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO,
    ) {
        override fun onCapabilitiesChanged(
            network: Network,
            capabilities: NetworkCapabilities,
        ) {
            // Capability updates for other transports return here, so they never overwrite the
            // tracked Wi-Fi state.
            if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return
            observedWifiNetwork = network
            observedWifiConnected = true
            val wifi = capabilities.transportInfo as? WifiInfo
            observedWifiSsid = normalizeSsid(wifi?.ssid)
            onStateChanged()
        }

        override fun onLost(network: Network) {
            // When no network is tracked yet, any loss passes this check and marks Wi-Fi as
            // disconnected.
            if (observedWifiNetwork != null && network != observedWifiNetwork) return
            // Keep the last value on non-Wi-Fi topology changes, but make loss of
            // the observed Wi-Fi callback force a later home comparison to false.
            observedWifiNetwork = null
            observedWifiConnected = false
            observedWifiSsid = null
            onStateChanged()
        }
    }

    init {
        refreshWifiObservation()
    }

    // Fine permission is checked first, so a grant of both reports "precise". These exact strings
    // are compared elsewhere in the class.
    fun permission(): String = when {
        context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED -> "precise"
        context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED -> "approximate"
        else -> "none"
    }

    // The checks run in order and the first failure names the reason; for example, a hidden UI
    // with location off reports app_not_visible.
    fun refreshBlockReason(uiVisible: Boolean): String? = when {
        !uiVisible -> "app_not_visible"
        !powerManager.isInteractive || keyguardManager.isDeviceLocked ->
            "phone_locked_or_sleeping"
        !locationManager.isLocationEnabled -> "location_services_disabled"
        else -> null
    }

    fun canRefresh(uiVisible: Boolean): Boolean = refreshBlockReason(uiVisible) == null

    fun refreshWifiObservation() {
        // Unregistering first keeps repeated calls from registering the same callback twice;
        // runCatching absorbs a failed unregister.
        if (wifiCallbackRegistered) {
            runCatching { connectivityManager.unregisterNetworkCallback(wifiCallback) }
            wifiCallbackRegistered = false
        }
        // The state is cleared before the permission check, so a revoked permission cannot leave a
        // stale SSID behind.
        observedWifiSsid = null
        observedWifiConnected = null
        observedWifiNetwork = null
        // Returning here leaves every field null, so homeWifiMatch answers unknown (null) instead
        // of false.
        if (permission() != "precise" || !locationManager.isLocationEnabled) return
        try {
            val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build()
            // The only owner is the app-wide session, which lives as long as the process, so the
            // callback stays registered until the process ends.
            connectivityManager.registerNetworkCallback(request, wifiCallback)
            wifiCallbackRegistered = true
        } catch (_: SecurityException) {
            observedWifiSsid = null
            observedWifiConnected = null
        }
    }

    // Returns null whenever the answer is unknown. For example, a configured "\"Home\"" normalizes
    // to Home and an observed Home gives true. With no SSID seen but connected set to false, it
    // gives false. Connected true with no SSID gives null.
    fun homeWifiMatch(configuredSsid: String): Boolean? {
        val configured = normalizeSsid(configuredSsid) ?: return null
        if (permission() != "precise") return null
        observedWifiSsid?.let { return it == configured }
        return if (observedWifiConnected == false) false else null
    }

    // Keys whose value is unknown are left out instead of being written as null.
    fun contextJson(homeWifiSsid: String, uiVisible: Boolean): JSONObject = JSONObject().apply {
        put("permission", permission())
        val blockReason = refreshBlockReason(uiVisible)
        put("refresh_available", blockReason == null)
        blockReason?.let { put("refresh_blocked_reason", it) }
        homeWifiMatch(homeWifiSsid)?.let { put("home_wifi", it) }
        lastFix?.let { put("fix", fixJson(it)) }
        lastPlace?.let { put("place", it.toJson()) }
    }

    fun timezoneId(): String = ZoneId.systemDefault().id

    fun namedPlaceJson(): JSONObject? = lastPlace?.toJson()

    suspend fun refresh(
        targetAccuracyM: Float = AREA_TARGET_ACCURACY_M,
    ): Location? {
        // Approximate permission still goes on to a refresh; only "none" or disabled location
        // stops it.
        if (permission() == "none" || !locationManager.isLocationEnabled) return null

        // Try GPS before network when a nearby precision is requested.
        val providers = (
            if (targetAccuracyM <= NEARBY_TARGET_ACCURACY_M) {
                listOf(LocationManager.FUSED_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            } else {
                listOf(LocationManager.FUSED_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)
            }
            ).filter {
                // A provider whose enabled-check throws counts as disabled and is skipped.
                runCatching { locationManager.isProviderEnabled(it) }.getOrDefault(false)
            }
        // Keep the best fix that returns, but bound both the wait per provider
        // and the total wait.
        var best: Location? = null
        // The outer timeout returns null if the 17 s budget runs out. The elvis then falls back to
        // the best fix captured so far. Three providers at 6 s each could need 18 s, so the last
        // one can be cut short.
        val selected = withTimeoutOrNull(REFRESH_BUDGET_MS) {
            for (provider in providers) {
                val location = withTimeoutOrNull(PER_PROVIDER_TIMEOUT_MS) {
                    currentFrom(provider)
                } ?: continue
                best = betterLocation(best, location)
                val accurateEnough = location.hasAccuracy() &&
                    location.accuracy <= targetAccuracyM
                // Only a non-mock fix within the target ends the loop early; otherwise every
                // provider is tried and the best one is returned.
                if (!location.isMock && accurateEnough) {
                    return@withTimeoutOrNull location
                }
            }
            best
        } ?: best ?: return null
        lastFix = selected
        // lastPlace is cleared before geocoding, so a failed lookup or a mock fix never pairs the
        // new fix with an old place.
        lastPlace = null
        if (selected.isMock) return selected

        lastPlace = reverseGeocode(selected)
        return selected
    }

    fun targetAccuracyForPrecision(requestedPrecision: String): Float =
        if (requestedPrecision == "nearby") {
            NEARBY_TARGET_ACCURACY_M
        } else {
            AREA_TARGET_ACCURACY_M
        }

    // A non-mock fix beats a mock one whatever its accuracy. After that, the smaller accuracy
    // radius wins, and a missing accuracy counts as worst. Ties go to the newer fix, and the
    // candidate wins an exact tie; for example, two 30 m fixes keep the later one.
    private fun betterLocation(current: Location?, candidate: Location): Location = when {
        current == null -> candidate
        current.isMock != candidate.isMock -> if (candidate.isMock) current else candidate
        else -> {
            val currentAccuracy = if (current.hasAccuracy()) current.accuracy else Float.MAX_VALUE
            val candidateAccuracy = if (candidate.hasAccuracy()) candidate.accuracy else Float.MAX_VALUE
            when {
                candidateAccuracy != currentAccuracy -> if (
                    candidateAccuracy < currentAccuracy
                ) candidate else current
                candidate.elapsedRealtimeNanos >= current.elapsedRealtimeNanos -> candidate
                else -> current
            }
        }
    }

    fun fixJson(location: Location): JSONObject {
        val nowElapsed = SystemClock.elapsedRealtimeNanos()
        val fixElapsed = location.elapsedRealtimeNanos
        // Age comes from the monotonic elapsed clock and is subtracted from wall time. A fix 2500
        // ms old gives captured_unix_ms = now - 2500. A missing timestamp gives age 0, and a
        // negative difference is clamped to 0.
        val ageMs = if (fixElapsed > 0L) {
            ((nowElapsed - fixElapsed) / 1_000_000L).coerceAtLeast(0L)
        } else {
            0L
        }
        return JSONObject().apply {
            put("lat", location.latitude)
            put("lon", location.longitude)
            if (location.hasAccuracy()) put("accuracy_m", location.accuracy.toDouble())
            put("captured_unix_ms", System.currentTimeMillis() - ageMs)
            put("provider", location.provider ?: "unknown")
            put("mock", location.isMock)
        }
    }

    private suspend fun reverseGeocode(location: Location): NamedPlace? {
        // Without a platform geocoder there is no place; a lookup slower than 1.5 s also yields
        // null.
        if (!Geocoder.isPresent()) return null
        val address = withTimeoutOrNull(GEOCODE_TIMEOUT_MS) {
            val geocoder = Geocoder(context, Locale.getDefault())
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                geocodeAsync(geocoder, location.latitude, location.longitude)
            } else {
                geocodeLegacy(geocoder, location.latitude, location.longitude)
            }
        } ?: return null
        val place = NamedPlace(
            city = cleanPlaceText(address.locality),
            region = cleanPlaceText(address.adminArea),
            country = cleanPlaceText(address.countryName),
            countryCode = cleanCountryCode(address.countryCode),
        )
        // Keep only city, region, country and country code, bounded in length
        // and character set; no thoroughfare, coordinates or raw address.
        return place.takeIf(NamedPlace::isUseful)
    }

    private suspend fun geocodeAsync(
        geocoder: Geocoder,
        latitude: Double,
        longitude: Double,
    ): Address? = suspendCancellableCoroutine { continuation ->
        try {
            geocoder.getFromLocation(
                latitude,
                longitude,
                1,
                object : Geocoder.GeocodeListener {
                    override fun onGeocode(addresses: MutableList<Address>) {
                        if (continuation.isActive) {
                            continuation.resume(addresses.firstOrNull())
                        }
                    }

                    override fun onError(errorMessage: String?) {
                        if (continuation.isActive) continuation.resume(null)
                    }
                },
            )
        } catch (_: IllegalArgumentException) {
            if (continuation.isActive) continuation.resume(null)
        } catch (_: RuntimeException) {
            if (continuation.isActive) continuation.resume(null)
        }
    }

    @Suppress("DEPRECATION")
    private suspend fun geocodeLegacy(
        geocoder: Geocoder,
        latitude: Double,
        longitude: Double,
    ): Address? = withContext(Dispatchers.IO) {
        runCatching {
            geocoder.getFromLocation(latitude, longitude, 1)?.firstOrNull()
        }.getOrNull()
    }

    // Trims the text, turns blank into null and keeps at most the first 120 characters.
    private fun cleanPlaceText(value: String?): String? =
        value?.trim()?.takeIf(String::isNotBlank)?.take(120)

    // For example, " ca " becomes CA, while "CAN" or "C1" becomes null.
    private fun cleanCountryCode(value: String?): String? =
        value?.trim()?.uppercase(Locale.ROOT)?.takeIf {
            it.length == 2 && it.all(Char::isLetter)
        }

    private suspend fun currentFrom(provider: String): Location? =
        suspendCancellableCoroutine { continuation ->
            val cancellationSignal = CancellationSignal()
            // A per-provider timeout cancels this coroutine, and the signal then cancels the
            // platform request as well.
            continuation.invokeOnCancellation { cancellationSignal.cancel() }
            try {
                // The result is delivered on the main executor and may be null, which makes
                // refresh move on to the next provider.
                locationManager.getCurrentLocation(
                    provider,
                    cancellationSignal,
                    context.mainExecutor,
                ) { location ->
                    if (continuation.isActive) continuation.resume(location)
                }
            } catch (_: SecurityException) {
                if (continuation.isActive) continuation.resume(null)
            } catch (_: IllegalArgumentException) {
                if (continuation.isActive) continuation.resume(null)
            }
        }

    // Strips the quotes that wrap SSIDs, so "\"Home\"" and Home compare equal. Blank values and
    // the platform's unknown-SSID placeholder become null.
    private fun normalizeSsid(value: String?): String? = value
        ?.trim()
        ?.removePrefix("\"")
        ?.removeSuffix("\"")
        ?.trim()
        ?.takeUnless { it.isBlank() || it == WifiManager.UNKNOWN_SSID }

    private data class NamedPlace(
        val city: String? = null,
        val region: String? = null,
        val country: String? = null,
        val countryCode: String? = null,
    ) {
        /**
         * A place with all four fields null is dropped instead of being stored as an empty object.
         */
        fun isUseful(): Boolean =
            city != null || region != null || country != null || countryCode != null

        fun toJson(): JSONObject = JSONObject().apply {
            city?.let { put("city", it) }
            region?.let { put("region", it) }
            country?.let { put("country", it) }
            countryCode?.let { put("country_code", it) }
        }
    }

    companion object {
        const val AREA_TARGET_ACCURACY_M = 5_000f
        const val NEARBY_TARGET_ACCURACY_M = 250f
        const val HOME_TARGET_ACCURACY_M = 100f
        /**
         * Each provider gets at most 6 s, inside a 17 s total for the whole refresh.
         */
        private const val PER_PROVIDER_TIMEOUT_MS = 6_000L
        private const val REFRESH_BUDGET_MS = 17_000L
        private const val GEOCODE_TIMEOUT_MS = 1_500L
    }
}
