// Stand-ins for the phone's contacts and SMS content providers, which the tests register with
// Robolectric; and the helpers that send the stand-in server's /cmd turns.
package ca.tallanor.alice

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Data
import android.provider.Telephony.Sms
import org.json.JSONObject
import org.robolectric.Robolectric

/**
 * A content provider answering from [rows] kept in memory, in the order the app's queries sort
 * by; [keep] picks the rows a query selects.
 */
abstract class RowsProvider : ContentProvider() {
    val rows = mutableListOf<Map<String, Any?>>()

    abstract fun keep(uri: Uri, selection: String, args: List<String>): (Map<String, Any?>) -> Boolean

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        MatrixCursor(projection).apply {
            rows.filter(keep(uri, selection.orEmpty(), args.orEmpty().toList())).forEach { row -> addRow(projection!!.map { row[it] }) }
        }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

/** ContactsContract.Data: lookup by name or number, one phone row by id, or rows by mimetype. */
class ContactsProviderStandIn : RowsProvider() {
    override fun keep(uri: Uri, selection: String, args: List<String>): (Map<String, Any?>) -> Boolean = when {
        "LIKE" in selection -> { row ->
            row[Data.MIMETYPE] in args && listOf(Data.DISPLAY_NAME, Phone.NUMBER).any { "${row[it]}".contains(args[0].trim('%'), true) }
        }
        selection.startsWith(Data._ID) -> { row -> "${row[Data._ID]}" == args[0] && row[Data.MIMETYPE] == args[1] }
        else -> { row -> row[Data.MIMETYPE] in args }
    }

    fun phone(id: Long, contactId: Long, name: String, normalized: String) {
        rows += mapOf(
            Data._ID to id, Data.CONTACT_ID to contactId, Data.DISPLAY_NAME to name, Data.MIMETYPE to Phone.CONTENT_ITEM_TYPE,
            Phone.NUMBER to normalized.removePrefix("+1"), Phone.NORMALIZED_NUMBER to normalized, Phone.TYPE to Phone.TYPE_MOBILE,
        )
    }

    companion object {
        fun register(): ContactsProviderStandIn =
            Robolectric.buildContentProvider(ContactsProviderStandIn::class.java).create(ContactsContract.AUTHORITY).get()
    }
}

/** Telephony's `sms` table: one message by the id in the URI, or those since a date of the asked types. */
class SmsProviderStandIn : RowsProvider() {
    override fun keep(uri: Uri, selection: String, args: List<String>): (Map<String, Any?>) -> Boolean =
        uri.lastPathSegment?.toLongOrNull()?.let { id -> { row -> row["_id"] == id } }
            ?: { row -> row[Sms.DATE] as Long >= args[0].toLong() && "${row[Sms.TYPE]}" in args.drop(1) }

    fun message(id: Long, address: String, body: String, ageMs: Long) {
        rows += mapOf(
            "_id" to id, Sms.THREAD_ID to 7L, Sms.ADDRESS to address, Sms.BODY to body,
            Sms.DATE to System.currentTimeMillis() - ageMs, Sms.TYPE to Sms.MESSAGE_TYPE_INBOX, Sms.SUBSCRIPTION_ID to 1,
        )
    }

    companion object {
        fun register(): SmsProviderStandIn = Robolectric.buildContentProvider(SmsProviderStandIn::class.java).create("sms").get()
    }
}

/** Sends `/cmd ACTION PARAMETERS` from the chat view's message field; returns the results count before it. */
fun AppTest.sendCommand(action: String, parameters: String = "{}"): Int {
    val before = server.commandResults.size
    say("/cmd $action $parameters")
    return before
}

/** The command.result that follows the first [before] ones. */
fun AppTest.resultAfter(before: Int): JSONObject {
    waitFor { server.commandResults.size > before }
    return server.commandResults[before]
}

/** Runs a command through the chat view and returns its command.result payload. */
fun AppTest.command(action: String, parameters: String = "{}"): JSONObject = resultAfter(sendCommand(action, parameters))
