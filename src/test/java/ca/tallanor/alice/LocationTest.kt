/*
 * Checks location and device context end to end: the location.get command and its permission
 * request, the context updates that follow hello, home Wi-Fi and visibility changes, and saving a
 * home place from settings. The fix helper leaves only the fused provider on and feeds it one
 * fresh fix, so each read sees that fix's accuracy. Permissions are granted through the
 * Robolectric shadow of the application, and server.lastContext holds the newest context the app
 * sent.
 */
package ca.tallanor.alice

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.os.SystemClock
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

class LocationTest : AppTest() {
    /**
     * Read anew on each use; the shadow lets tests switch providers on and off and simulate fixes.
     */
    private val locations get() = shadowOf(app.getSystemService(LocationManager::class.java))

    /** The fused provider only, with a fresh fix of [accuracy] metres at 45.5, -73.6. */
    private fun fix(accuracy: Float) {
        locations.setLocationEnabled(true)
        // GPS and network are turned off, so only the fused fix can answer.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        locations.setProviderEnabled(LocationManager.FUSED_PROVIDER, true)
        locations.simulateLocation(
            Location(LocationManager.FUSED_PROVIDER).apply {
                latitude = 45.5
                longitude = -73.6
                this.accuracy = accuracy
                // Both the wall-clock and elapsed-realtime stamps are set to now, so the fix is
                // fresh.
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            },
        )
    }

    @Test
    fun locationGetAsksForPermissionThenReportsTheFix() {
        pair()
        fix(20f)
        // Without the permission, the command answers permission_required and the activity asks
        // for it.
        val denied = command("location.get")
        assertEquals("permission_required", denied.getString("status"))
        waitFor { shadowOf(compose.activity).lastRequestedPermission != null }
        val asked = shadowOf(compose.activity).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in asked.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The activity is handed a grant for each permission it asked for, as a user's answer
        // would arrive.
        compose.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        // The grant is reported in a context update whose permission is "precise".
        waitFor { server.lastContext?.optString("permission") == "precise" }

        // The fix from fix(20f) comes back as lat 45.5 with accuracy_m 20.
        val located = command("location.get", """{"precision": "nearby"}""").getJSONObject("result")
        assertEquals(45.5, located.getJSONObject("fix").getDouble("lat"), 0.0)
        assertEquals(20.0, located.getJSONObject("fix").getDouble("accuracy_m"), 0.0)
        // With location services off the answer is unavailable with its own reason, not a
        // permission error.
        locations.setLocationEnabled(false)
        val blocked = command("location.get")
        assertEquals("unavailable", blocked.getString("status"))
        assertEquals("location_services_disabled", blocked.getJSONObject("result").getString("reason"))
    }

    @Test
    fun deviceContextFollowsHelloWifiAndVisibility() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        pair()
        waitFor { server.lastContext != null }
        assertEquals(ZoneId.systemDefault().id, server.lastContext!!.getString("timezone"))
        // SMS reading is reported as needing the assistant role.
        assertEquals("assistant_role_required", server.lastContext!!.getJSONObject("sms").getString("read_reason"))
        session.saveProfile(state.profile.copy(homeWifiSsid = "Home"))
        session.onLocationPermissionResult()
        val wifi = NetworkCapabilities.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .setTransportInfo(WifiInfo.Builder().setSsid("Home".toByteArray()).build()).build()
        // Each registered network callback is told about a Wi-Fi network whose SSID matches the
        // saved "Home".
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.forEach {
            it.onCapabilitiesChanged(ShadowNetwork.newInstance(1), wifi)
        }
        waitFor { server.lastContext!!.optBoolean("home_wifi") }

        // Dropping to CREATED takes the activity out of view, and the context reports
        // app_not_visible; resuming makes a refresh available again.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        waitFor { server.lastContext!!.optString("refresh_blocked_reason") == "app_not_visible" }
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor { server.lastContext!!.optBoolean("refresh_available") }
        // Every context.update sent must fit in 65,536 bytes as JSON text.
        assertTrue(server.received("context.update").all { it.toString().toByteArray().size <= 65536 })
    }

    @Test
    fun settingsSaveTheHomePlace() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        pair()
        toggleSettings()
        waitFor { state.locationSettings.loaded }
        fix(500f)
        click("Use current location")
        // A 500 m fix is refused against the 100 m limit; the 20 m fix that follows is taken.
        waitFor { state.locationSettings.error == "No location fix within 100 m" }
        fix(20f)
        click("Use current location")
        waitFor { state.locationSettings.gpsCaptureAccuracyM == 20.0 }
        compose.onNodeWithText("Place label").performScrollTo().performTextReplacement("Home")
        compose.onNodeWithText("City").performScrollTo().performTextReplacement("Montréal")
        compose.onNodeWithText("Home Wi-Fi SSID").performScrollTo().performTextReplacement("HomeNet")
        click("Use this phone's time zone")
        click("Primary device")
        click("Save location")
        waitFor { state.locationSettings.saveConfirmed }
        compose.onNodeWithText("Location saved").performScrollTo()
        val home = server.homeLocation
        // The saved place carries the label, the city and this phone's time zone, joined here with
        // | so they compare in one assertion.
        assertEquals("Home|Montréal|${ZoneId.systemDefault().id}", "${home["label"]}|${home["city"]}|${home["timezone"]}")
        assertEquals(-73.6, home.getDouble("lon"), 0.0)
        assertTrue(state.locationSettings.isPrimaryDevice)
        // The typed SSID ends up in the app's profile.
        assertEquals("HomeNet", state.profile.homeWifiSsid)
    }
}
