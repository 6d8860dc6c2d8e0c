/*
 * Searches the device contacts provider for people whose name or data value matches a query, and
 * returns the result as JSON inside a ContactExecution with a status string. search first checks
 * READ_CONTACTS and validates the query. It then scans matching phone and email data rows, groups
 * them by contact id in first-seen order, removes duplicate entries within each contact, and caps
 * how many contacts are returned. resolveSmsRecipient turns a recipient token back into a phone
 * row: ContactRecipientTokenStore parses the token for a data id, queryPhoneDataRow loads that
 * row, and the store must accept the token against the row before the number is returned. No state
 * is kept between calls.
 */
package ca.tallanor.alice.contacts

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract
import java.io.IOException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ContactControl {

    /**
     * The permission is read fresh on every call, so a grant or revocation made later is seen by
     * the next search.
     */
    fun status(context: Context): ContactAccessStatus =
        ContactAccessStatus(
            readPermission = context.checkSelfPermission(Manifest.permission.READ_CONTACTS) ==
                PackageManager.PERMISSION_GRANTED
        )

    @Throws(IOException::class, JSONException::class)
    fun search(context: Context, query: String, limit: Int): ContactExecution {
        val access = status(context)
        if (!access.canRead) {
            // Problems are reported as a status string plus a reason rather than thrown, so
            // callers branch on the status.
            return ContactExecution("permission_required", access.toJson().put("reason", "read_contacts_permission_required"))
        }
        val safeQuery = query.trim()
        if (safeQuery.isBlank()) {
            return ContactExecution("invalid", JSONObject().put("reason", "contact_query_required"))
        }
        // Length is checked after trimming, so a 205-character input with ten surrounding spaces
        // passes as 195 characters.
        if (safeQuery.length > MAX_QUERY_CHARS) {
            return ContactExecution("invalid", JSONObject().put("reason", "contact_query_too_long"))
        }
        // Clamps the number of contacts, not data rows: 0 or a negative value becomes 1, and 50
        // becomes 20.
        val safeLimit = limit.coerceIn(1, 20)
        // Wrapping the query in % makes both LIKE clauses substring matches, so "ann" matches
        // "Joanne".
        val likeQuery = "%$safeQuery%"
        // Email.ADDRESS is the same generic data column as Phone.NUMBER, so the number clause also
        // matches email addresses. The MIMETYPE clause keeps only phone and email rows.
        val selection =
            "(${ContactsContract.Data.DISPLAY_NAME} LIKE ? OR " +
                "${ContactsContract.CommonDataKinds.Phone.NUMBER} LIKE ?) AND " +
                "(${ContactsContract.Data.MIMETYPE}=? OR ${ContactsContract.Data.MIMETYPE}=?)"
        val selectionArgs = arrayOf(
            likeQuery,
            likeQuery,
            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
        )
        // LinkedHashMap keeps contacts in the order their first row arrives, which follows the
        // name-then-id sort, so take(safeLimit) later keeps the alphabetically first contacts.
        val grouped = LinkedHashMap<Long, ContactAccumulator>()
        // Counts every row read, including skipped ones, and is reported back as scanned.
        var scanned = 0
        try {
            context.contentResolver.query(
                ContactsContract.Data.CONTENT_URI,
                arrayOf(
                    ContactsContract.Data._ID,
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.Data.DISPLAY_NAME,
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.LABEL,
                    ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
                ),
                selection,
                selectionArgs,
                "${ContactsContract.Data.DISPLAY_NAME} COLLATE NOCASE ASC, " +
                    "${ContactsContract.Data.CONTACT_ID} ASC",
            )?.use { cursor ->
                // Data rows are grouped per contact; scanning stops after MAX_SCAN_ROWS rows.
                while (cursor.moveToNext() && scanned < MAX_SCAN_ROWS) {
                    scanned += 1
                    val dataId = cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.Data._ID))
                    val contactId = cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.Data.CONTACT_ID))
                    // Rows without a positive id cannot be grouped or deduplicated, so they are
                    // skipped but still count toward scanned.
                    if (contactId <= 0L || dataId <= 0L) continue
                    val displayName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.DISPLAY_NAME)).orEmpty().trim()
                    val mimeType = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE)).orEmpty()
                    val phoneNumber = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)).orEmpty().trim()
                    val type = cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.TYPE))
                    val label = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.LABEL))?.trim()?.takeIf { it.isNotEmpty() }
                    // The contact entry is created before the blank-number and blank-address
                    // checks. A contact whose matching rows all lack a value therefore still
                    // appears, with empty lists.
                    val accumulator = grouped.getOrPut(contactId) {
                        ContactAccumulator(contactId, displayName.ifBlank { "Unknown contact" })
                    }
                    // A later row with a non-blank name replaces the placeholder or an earlier
                    // name. Phone and email entries already added keep the name they were built
                    // with.
                    if (displayName.isNotBlank()) {
                        accumulator.displayName = displayName
                    }
                    if (mimeType == ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE) {
                        if (phoneNumber.isBlank()) continue
                        val normalized = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER))?.trim().orEmpty()
                        // Keeps each data row at most once per contact, even if the cursor returns
                        // it more than once.
                        if (accumulator.phones.none { it.dataId == dataId }) {
                            accumulator.phones += ContactPhoneRow(
                                contactId = contactId,
                                dataId = dataId,
                                displayName = accumulator.displayName,
                                number = phoneNumber,
                                normalizedNumber = normalized,
                                type = type,
                                label = label,
                            )
                        }
                    } else if (mimeType == ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE) {
                        // These Email constants name the same generic data columns as the Phone
                        // columns in the projection, which is why getColumnIndexOrThrow finds
                        // them.
                        val address = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.ADDRESS))?.trim().orEmpty()
                        val emailType = cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.TYPE))
                        val emailLabel = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.LABEL))?.trim()?.takeIf { it.isNotEmpty() }
                        if (address.isBlank()) continue
                        if (accumulator.emails.none { it.dataId == dataId }) {
                            accumulator.emails += ContactEmailRow(
                                contactId = contactId,
                                dataId = dataId,
                                displayName = accumulator.displayName,
                                address = address,
                                type = emailType,
                                label = emailLabel,
                            )
                        }
                    }
                }
            }
        } catch (e: SecurityException) {
            // A permission revoked while the query runs surfaces as SecurityException and is
            // reported as permission_required rather than failed.
            return ContactExecution("permission_required", access.toJson().put("reason", "read_contacts_permission_denied"))
        } catch (e: Exception) {
            // Any other provider error becomes failed, and only the exception class name is
            // included, never its message.
            return ContactExecution("failed", JSONObject().put("reason", "contact_query_failed").put("detail", e.javaClass.simpleName))
        }
        val contacts = JSONArray()
        // Only the first safeLimit contacts are serialized. Rows belonging to the remaining
        // contacts were still scanned and counted.
        grouped.values.take(safeLimit).forEach { contact ->
            val phones = JSONArray()
            // Sorting by data id before distinctBy means that when two rows produce the same
            // ContactIdentity.phoneKey, the row with the lower data id is kept.
            contact.phones
                .sortedBy { it.dataId }
                .distinctBy { ContactIdentity.phoneKey(it.normalizedNumber, it.number) }
                .forEach { phone ->
                    phones.put(
                        JSONObject()
                            .put("number", phone.number)
                            .put("normalized_number", phone.normalizedNumber.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
                            .put("label", phoneLabel(context, phone.type, phone.label))
                    )
                }
            val emails = JSONArray()
            // Emails follow the same rule as phones: the lowest data id wins among rows that share
            // an emailKey.
            contact.emails
                .sortedBy { it.dataId }
                .distinctBy { ContactIdentity.emailKey(it.address) }
                .forEach { email ->
                    emails.put(
                        JSONObject()
                            .put("address", email.address)
                            .put("label", emailLabel(context, email.type, email.label))
                    )
                }
            contacts.put(
                JSONObject()
                    .put("contact_id", contact.contactId.toString())
                    .put("display_name", contact.displayName)
                    .put("phones", phones)
                    .put("emails", emails)
            )
        }
        // found and count come from the serialized array, so they reflect the capped list, not
        // every contact that was grouped.
        val result = JSONObject()
            .put("found", contacts.length() > 0)
            .put("contacts", contacts)
            .put("count", contacts.length())
            .put("scanned", scanned)
            .put("query", safeQuery)
            .put("access", access.toJson())
        return ContactExecution("ok", result)
    }

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun resolveSmsRecipient(context: Context, token: String): ResolvedContactPhone? {
        val fields = ContactRecipientTokenStore.parse(token) ?: return null
        val row = queryPhoneDataRow(context, fields.dataId) ?: return null
        if (!ContactRecipientTokenStore.matches(context, token, row)) return null
        return ResolvedContactPhone(
            contactId = row.contactId,
            dataId = row.dataId,
            displayName = row.displayName,
            number = row.number,
            normalizedNumber = row.normalizedNumber,
        )
    }

    /**
     * The MIMETYPE clause makes an id that belongs to an email or other data row return null. Any
     * exception, including a missing permission, also yields null.
     */
    internal fun queryPhoneDataRow(context: Context, dataId: Long): ContactPhoneRow? {
        return try {
            // If no row matches, the return null inside the inline use block exits the whole
            // function, and use still closes the cursor.
            context.contentResolver.query(
                ContactsContract.Data.CONTENT_URI,
                arrayOf(
                    ContactsContract.Data._ID,
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.Data.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.LABEL,
                    ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
                    ContactsContract.Data.MIMETYPE,
                ),
                "${ContactsContract.Data._ID}=? AND ${ContactsContract.Data.MIMETYPE}=?",
                arrayOf(dataId.toString(), ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE),
                null,
            )?.use { cursor ->
                if (!cursor.moveToFirst()) return null
                ContactPhoneRow(
                    contactId = cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.Data.CONTACT_ID)),
                    dataId = cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.Data._ID)),
                    displayName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.DISPLAY_NAME)).orEmpty().trim(),
                    number = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)).orEmpty().trim(),
                    normalizedNumber = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER)).orEmpty().trim(),
                    type = cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.TYPE)),
                    label = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.LABEL))?.trim()?.takeIf { it.isNotEmpty() },
                )
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * getTypeLabel returns the custom label for a custom type and a localized type name otherwise,
     * such as Mobile for TYPE_MOBILE.
     */
    private fun phoneLabel(context: Context, type: Int, customLabel: String?): String =
        ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.resources, type, customLabel).toString()

    private fun emailLabel(context: Context, type: Int, customLabel: String?): String =
        ContactsContract.CommonDataKinds.Email.getTypeLabel(context.resources, type, customLabel).toString()

    /**
     * Queries longer than this after trimming are rejected as invalid.
     */
    private const val MAX_QUERY_CHARS = 200
    /**
     * Caps the rows read per search. A broad query such as a single letter stops after 500 data
     * rows, even if fewer than safeLimit contacts have been grouped by then.
     */
    private const val MAX_SCAN_ROWS = 500
}
