/*
 * Immutable snapshot of the location settings screen, holding load and save progress, the home
 * settings, primary-device status, an error message and any GPS capture readings, which stay null
 * when unset.
 */
package ca.tallanor.alice.data

data class LocationSettingsState(
    val loaded: Boolean = false,
    val home: HomeLocationSettings = HomeLocationSettings(),
    val isPrimaryDevice: Boolean = false,
    val primaryDeviceConfigured: Boolean = false,
    val saving: Boolean = false,
    val saveConfirmed: Boolean = false,
    val error: String? = null,
    val gpsCaptureInProgress: Boolean = false,
    val gpsCaptureAccuracyM: Double? = null,
    val gpsCaptureLatitude: Double? = null,
    val gpsCaptureLongitude: Double? = null,
)
