/*
 * Builds the app's long-lived objects once from the application context and wires them together.
 * Property initializers run top to bottom and each later object uses earlier ones. Credentials
 * feed the profile store, visual preferences feed the pack manager, and the profile store and HTTP
 * client feed the session.
 */
package ca.tallanor.alice

import android.content.Context

import ca.tallanor.alice.data.CredentialStore
import ca.tallanor.alice.data.ProfileStore
import ca.tallanor.alice.data.UiPreferences
import ca.tallanor.alice.notifications.NotificationBridge
import ca.tallanor.alice.visual.VisualPackManager
import ca.tallanor.alice.visual.VisualPreferences

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

class AppContainer(context: Context) {
    /**
     * Using the application context keeps every object here from holding a shorter-lived context
     * such as an Activity.
     */
    private val appContext = context.applicationContext
    private val credentials = CredentialStore(appContext)
    val profileStore = ProfileStore(appContext, credentials)
    val notificationBridge = NotificationBridge(appContext)
    val uiPreferences = UiPreferences(appContext)
    val visualPreferences = VisualPreferences(appContext)
    val visualPackManager = VisualPackManager(appContext, visualPreferences)
    /**
     * In OkHttp a read timeout of 0 means no read timeout and a ping interval of 0 disables pings.
     * Failed connections are not retried automatically.
     */
    private val httpClient =
        OkHttpClient
            .Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .pingInterval(0, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(false)
            .build()
    val session = AliceSession(appContext, profileStore, httpClient)
}
