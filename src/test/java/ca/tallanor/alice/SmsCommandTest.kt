/*
 * Tests the sms.read, sms.reply and sms.send commands, sent as /cmd turns from the chat view or as
 * command.request messages from the server. phone() pairs and sets up one contact, one inbox
 * message, the telephony feature, an available assistant role and subscription 1 as the default
 * for SMS. allow() then grants the role and the permissions that the successful reads and sends
 * need. radio is the shadow SmsManager for that subscription: radioSends waits for a text to reach
 * it, clears it and fires the sent callback. Results are matched by their index in the server's
 * command results.
 */
package ca.tallanor.alice

import android.Manifest
import android.app.Activity
import android.app.role.RoleManager
import android.content.pm.PackageManager
import android.os.Looper
import android.telephony.SmsManager
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager

class SmsCommandTest : AppTest() {
    /**
     * A getter, so each use wraps the SmsManager for subscription 1, the one phone() makes the
     * default for SMS.
     */
    private val radio get() = shadowOf(app.getSystemService(SmsManager::class.java).createForSubscriptionId(1))

    /** A paired phone with Ann in its contacts and one text from her, SMS set up but not yet allowed. */
    private fun phone() {
        pair()
        // The stored NUMBER drops the +1 prefix, so sends to this contact go to 4155550111.
        ContactsProviderStandIn.register().phone(11, 1, "Ann Lee", "+14155550111")
        // Message id 5, received a minute before the test runs.
        SmsProviderStandIn.register().message(5, "+14155550111", "Lunch today?", 60_000)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true)
        // The assistant role is only made available here; allow() makes the app hold it.
        shadowOf(app.getSystemService(RoleManager::class.java)).addAvailableRole(RoleManager.ROLE_ASSISTANT)
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1)
    }

    private fun allow() {
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_ASSISTANT)
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS, Manifest.permission.READ_CONTACTS)
    }

    private fun recipientToken() = command("contacts.search", """{"mode": "sms_resolve", "query": "Ann"}""")
        .getJSONObject("result").getJSONObject("recipient").getString("recipient_token")

    /** Waits for the text to reach the radio and reports it sent, as the radio's callback would. */
    private fun radioSends(): String {
        waitFor { radio.lastSentTextMessageParams != null }
        val sent = radio.lastSentTextMessageParams
        // Clearing lets the next wait, and the assertNull checks, see only a later send.
        radio.clearLastSentTextMessageParams()
        // Reports success through the PendingIntent the app gave with the text.
        sent.sentIntent.send(app, Activity.RESULT_OK, null)
        return "${sent.destinationAddress}: ${sent.text}"
    }

    private fun JSONObject.reason() = getJSONObject("result").getString("reason")

    @Test
    fun readsRepliesAndSends() {
        phone()
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS)
        // READ_SMS alone is not enough: without the assistant role the read is unavailable.
        val noRole = command("sms.read")
        assertEquals("unavailable", noRole.getString("status"))
        assertEquals("assistant_role_required", noRole.reason())
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_ASSISTANT)
        // With the role held but SEND_SMS missing, the result names the missing permission,
        // whatever the token.
        assertEquals("send_sms_permission_required", command("sms.send", """{"recipient_token": "x", "text": "Hi"}""").reason())

        allow()
        val message = command("sms.read").getJSONObject("result").getJSONArray("messages").getJSONObject(0)
        assertEquals("Lunch today?", message.getString("body"))
        // The reply's result is read only after radioSends has fired the sent callback.
        val replying = sendCommand("sms.reply", JSONObject().put("reply_token", message.getString("reply_token")).put("text", "Yes, noon").toString())
        assertEquals("+14155550111: Yes, noon", radioSends())
        val reply = resultAfter(replying)
        assertEquals("ok", reply.getString("status"))
        assertEquals("sms_sent_to_network", reply.getJSONObject("result").getString("outcome"))

        val sending = sendCommand("sms.send", JSONObject().put("recipient_token", recipientToken()).put("text", "On my way").toString())
        // The send uses the contact's NUMBER column, without +1, while the reply answered the
        // message's own address.
        assertEquals("4155550111: On my way", radioSends())
        val sent = resultAfter(sending).getJSONObject("result")
        assertEquals(true, sent.getBoolean("confirmed"))
        assertEquals("Ann Lee", sent.getString("contact_display_name"))
    }

    @Test
    fun aCommandIdRunsOnceAndOnlyWithItsOwnParameters() {
        phone()
        allow()
        val parameters = JSONObject().put("recipient_token", recipientToken()).put("text", "Once")
        // Returns the result count before the request, so resultAfter can find the result this
        // request adds.
        fun send(parameters: JSONObject) = server.commandResults.size.also {
            server.sendToAll("command.request", JSONObject().put("command_id", "cmd_once").put("action", "sms.send").put("parameters", parameters))
        }
        fun request(parameters: JSONObject) = resultAfter(send(parameters))
        // Its result is not awaited: the radio holds the text, with no sent callback yet.
        val first = send(parameters)
        waitFor { radio.lastSentTextMessageParams != null }
        // The same command_id, sent while the first attempt has not finished, gets an
        // indeterminate result rather than a second send.
        val during = request(parameters)
        assertEquals("indeterminate", during.getString("status"))
        assertEquals("previous_attempt_in_progress_or_interrupted", during.reason())
        radioSends()
        // The in-progress answer took index first, so the first request's own result comes next:
        // if first is 4, the indeterminate result is at 4 and this ok is at 5.
        assertEquals("ok", resultAfter(first + 1).getString("status"))

        // Once the attempt has finished, the same id and parameters get the recorded outcome
        // again, and the radio sends nothing.
        val again = request(parameters)
        assertEquals("ok", again.getString("status"))
        assertEquals("sms_sent_to_network", again.getJSONObject("result").getString("outcome"))
        assertNull(radio.lastSentTextMessageParams)
        // Copying through toString leaves parameters unchanged; a different text alone is enough
        // for a rejection.
        val changed = request(JSONObject(parameters.toString()).put("text", "Twice"))
        assertEquals("rejected", changed.getString("status"))
        assertEquals("command_id_reused", changed.reason())
        assertNull(radio.lastSentTextMessageParams)
    }

    @Test
    fun anSmsWithoutItsSentCallbackIsIndeterminate() {
        phone()
        allow()
        val sending = sendCommand("sms.send", JSONObject().put("recipient_token", recipientToken()).put("text", "Lost?").toString())
        waitFor { radio.lastSentTextMessageParams != null }
        // 46 s of main-looper time pass without the sent callback, so the app stops waiting for
        // confirmation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46))
        val result = resultAfter(sending)
        assertEquals("indeterminate", result.getString("status"))
        assertEquals("sms_send_confirmation_timeout", result.reason())
        assertTrue(result.getJSONObject("result").has("part_count"))
    }
}
