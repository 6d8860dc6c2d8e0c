package ca.tallanor.alice.notifications

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import ca.tallanor.alice.AppTest
import ca.tallanor.alice.command
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class NotificationsTest : AppTest() {
    /**
     * The service is created and connected on first use, so a test that never posts never builds
     * it.
     */
    private val listener by lazy {
        Robolectric.buildService(AliceNotificationListener::class.java).create().get().apply { onListenerConnected() }
    }

    /** Makes [text] from [pkg] an active message notification with an inline reply; returns its key. */
    private fun post(pkg: String, text: String, id: Int = 3): String {
        // The intent is mutable so the RemoteInput text can be filled into it when it is sent. The
        // request code id keeps intents for different ids apart.
        val reply = PendingIntent.getBroadcast(app, id, Intent(REPLY).setPackage(app.packageName), PendingIntent.FLAG_MUTABLE)
        val notification = Notification.Builder(app, "chat").setContentTitle("Bob").setContentText(text)
            .setCategory(Notification.CATEGORY_MESSAGE)
            .addAction(Notification.Action.Builder(null, "Reply", reply).addRemoteInput(RemoteInput.Builder("answer").build()).build())
            .build()
        // Registers the notification as active and gets back its key.
        val key = shadowOf(listener).addActiveNotification(pkg, id, notification)
        // The key is used to look up the entry among the active notifications, so the listener is
        // handed the same object it will later find when a reply names that key.
        listener.onNotificationPosted(listener.activeNotifications.last { it.key == key }, null)
        return key
    }

    @Test
    fun repliesToAnActiveNotification() {
        pair()
        val replies = mutableListOf<Intent>()
        // Collects every reply intent the app fires; the receiver is not exported.
        app.registerReceiver(
            object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    replies += intent
                }
            },
            IntentFilter(REPLY),
            Context.RECEIVER_NOT_EXPORTED,
        )
        val key = post("com.example.chat", "Dinner?")
        val done = command("notification.reply", """{"notification_key": "$key", "text": "On my way", "package": "com.example.chat"}""")
        // "dispatched" only means the intent was sent. The receiver runs later, so the next line
        // waits for it.
        assertEquals("notification_reply_dispatched", done.getJSONObject("result").getString("outcome"))
        waitFor { replies.isNotEmpty() }
        // The reply text comes back under "answer", the RemoteInput key built in post.
        assertEquals("On my way", RemoteInput.getResultsFromIntent(replies.single()).getCharSequence("answer"))

        // The right key with the wrong package is refused.
        val other = command("notification.reply", """{"notification_key": "$key", "text": "Hi", "package": "com.example.other"}""")
        assertEquals("rejected", other.getString("status"))
        assertEquals("notification_package_mismatch", other.getJSONObject("result").getString("reason"))
        // A key that was never posted counts as not active.
        val gone = command("notification.reply", """{"notification_key": "0|gone", "text": "Hi", "package": "com.example.chat"}""")
        assertEquals("notification_not_active", gone.getJSONObject("result").getString("reason"))
        // Neither refused call fired the intent, so only the first reply arrived.
        assertEquals(1, replies.size)
    }

    @Test
    fun bridgeQueuesUntilPairedAndUploadsFromSettings() {
        val bridge = app.container.notificationBridge
        post("com.example.chat", "Dinner?")
        // Before pairing, the upload fails with "Not paired" and the notification stays queued, as
        // the count on the next line shows.
        waitFor { bridge.status().lastError == "Not paired" }
        assertEquals(1, bridge.status().pendingCount)
        pair()
        // Grants listener access on the shadow so the settings view reports access as granted.
        shadowOf(app.getSystemService(NotificationManager::class.java))
            .setNotificationListenerAccessGranted(ComponentName(app, AliceNotificationListener::class.java), true)
        toggleSettings()
        // Scrolling to each text also fails the test if that text is missing from the settings
        // list.
        listOf("Notification access granted", "Listener connected", "Waiting to upload: 1").forEach {
            compose.onNodeWithText(it).performScrollTo()
        }
        click("Upload notifications")
        waitFor { server.notifications.size == 1 }
        assertEquals("Dinner?", server.notifications[0].getString("text"))
        // The posted notification carries a RemoteInput action, so it is uploaded as one that can
        // be replied to.
        assertEquals(true, server.notifications[0].getBoolean("reply_available"))
        // The status follows the finished upload without leaving the view.
        waitFor { compose.onAllNodesWithText("Waiting to upload: 0").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Last upload:", substring = true).assertExists()
        click("Send test notification")
        waitFor { server.notifications.size == 2 }
        assertEquals("Alice (test)", server.notifications[1].getString("app"))
        click("Open notification access")
        // The button opens the system's notification-listener settings screen.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(compose.activity).nextStartedActivity.action)
    }

    @Test
    fun ownAndUnchangedNotificationsAreNotSent() {
        pair()
        // Posted from the app's own package, so it must not be uploaded.
        post(app.packageName, "From Alice itself", id = 9)
        post("com.example.chat", "Dinner?")
        // Same package, id and text as the previous post, so it is not sent again. The next post
        // changes only the text, so it is sent.
        post("com.example.chat", "Dinner?")
        post("com.example.chat", "Dinner at 7?")
        waitFor { server.notifications.any { it.getString("text") == "Dinner at 7?" } }
        // Exactly these two, in this order, means neither the app's own notification nor the
        // repeat was uploaded.
        assertEquals(listOf("Dinner?", "Dinner at 7?"), server.notifications.map { it.getString("text") })
    }

    private companion object {
        const val REPLY = "ca.tallanor.alice.test.REPLY"
    }
}
