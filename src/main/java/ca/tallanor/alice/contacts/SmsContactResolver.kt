/*
 * Resolves a free-text contact query to an SMS destination by reading the device contacts provider
 * and returning a JSON result. `resolve` scans phone, structured-name and nickname data rows into
 * one `Person` per contact, turns each phone row into a candidate with a normalized destination
 * key, and lets `RecipientMatcher` rank them. A single match gets a recipient token; otherwise up
 * to twenty choices each get a choice token. `select` takes such a choice token, re-reads that
 * phone row, and returns a fresh recipient token only if the row still matches. Every error path
 * returns the same JSON shape through `failure`.
 */
package ca.tallanor.alice.contacts

import android.content.Context
import android.database.Cursor
import android.provider.ContactsContract
import android.telephony.PhoneNumberUtils
import android.telephony.TelephonyManager
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

internal object SmsContactResolver {
    /**
     * Hard cap on scanned data rows. Reaching past it makes `resolve` fail as incomplete rather
     * than match against a partial address book.
     */
    private const val MAX_DATA_ROWS = 50_000
    /**
     * At most this many choices are serialized. `more_choices` reports whether the matcher
     * returned more.
     */
    private const val MAX_CHOICES = 20

    /**
     * Order matters here: permission and input checks, then one provider query, then aggregation,
     * then matching. Tokens are minted only after matching, and only for rows from this same scan.
     */
    fun resolve(context: Context, query: String, phoneLabel: String = ""): ContactExecution {
        if (!ContactControl.status(context).canRead) {
            return failure("permission_required", "read_contacts_permission_required")
        }
        // Length limits bound the work handed to the matcher. A blank query is rejected as a
        // missing name.
        if (query.isBlank() || query.length > 200 || phoneLabel.length > 80) {
            return failure("invalid", "contact_name_required")
        }
        // Insertion-ordered map, so people appear in ascending contact id order, following the
        // query's sort. That order is the one in which candidates reach the matcher.
        val people = linkedMapOf<Long, Person>()
        var scanned = 0
        // A thrown security error maps to a permission failure and any other exception to a
        // generic failure. A null cursor maps to `unavailable`.
        val cursor = try {
            context.contentResolver.query(
                ContactsContract.Data.CONTENT_URI,
                // The generic data columns are read according to each row's mimetype.
                arrayOf(
                    ContactsContract.Data._ID,
                    ContactsContract.Data.CONTACT_ID,
                    ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.Data.DATA1,
                    ContactsContract.Data.DATA2,
                    ContactsContract.Data.DATA3,
                    ContactsContract.Data.DATA4,
                    ContactsContract.Data.DATA5,
                    ContactsContract.Data.DATA6,
                    ContactsContract.Data.DATA7,
                    ContactsContract.Data.DATA8,
                    ContactsContract.Data.DATA9,
                    ContactsContract.Data.IS_PRIMARY,
                    ContactsContract.Data.IS_SUPER_PRIMARY,
                ),
                "${ContactsContract.Data.MIMETYPE} IN (?,?,?)",
                arrayOf(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE,
                ),
                "${ContactsContract.Data.CONTACT_ID} ASC, ${ContactsContract.Data._ID} ASC",
            )
        } catch (_: SecurityException) {
            return failure("permission_required", "read_contacts_permission_denied")
        } catch (_: Exception) {
            return failure("failed", "contact_query_failed")
        } ?: return failure("unavailable", "contact_query_unavailable")
        // Errors raised while iterating, including a missing column from the cursor helpers, map
        // to the same failures as errors from the query itself.
        try {
            cursor.use {
                while (cursor.moveToNext()) {
                    // The counter is bumped before the check. With exactly 50,000 rows the loop
                    // ends normally; a 50,001st row sets `scanned` to 50,001 and breaks.
                    scanned += 1
                    if (scanned > MAX_DATA_ROWS) break
                    val contactId = cursor.long(ContactsContract.Data.CONTACT_ID)
                    // Rows without a positive contact id are still counted in `scanned` but never
                    // create a person.
                    if (contactId <= 0) continue
                    val displayName = cursor.string(ContactsContract.Contacts.DISPLAY_NAME_PRIMARY)
                    // The first row seen for a contact sets the initial name. Any later non-blank
                    // display name overwrites it and is also added to the name set.
                    val person = people.getOrPut(contactId) { Person(contactId, displayName) }
                    if (displayName.isNotBlank()) {
                        person.name = displayName
                        person.names += displayName
                    }
                    when (cursor.string(ContactsContract.Data.MIMETYPE)) {
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE -> {
                            val phoneNumber =
                                cursor.string(ContactsContract.CommonDataKinds.Phone.NUMBER)
                            // This `continue` applies to the `while` loop, so a phone row with a
                            // blank number adds nothing beyond the name handling above.
                            if (phoneNumber.isBlank()) continue
                            person.phones += ContactPhoneRow(
                                contactId = contactId,
                                dataId = cursor.long(ContactsContract.Data._ID),
                                displayName = displayName,
                                number = phoneNumber,
                                normalizedNumber = cursor.string(
                                    ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
                                ),
                                type = cursor.int(ContactsContract.CommonDataKinds.Phone.TYPE),
                                label = cursor.string(ContactsContract.CommonDataKinds.Phone.LABEL)
                                    .takeIf(String::isNotBlank),
                                superPrimary = cursor.long(ContactsContract.Data.IS_SUPER_PRIMARY) != 0L,
                                primary = cursor.long(ContactsContract.Data.IS_PRIMARY) != 0L,
                            )
                        }
                        // Display, given and family names are added as separate match terms. The
                        // middle name is never added on its own.
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE -> {
                            person.names += listOf(
                                ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                            ).map { cursor.string(it) }.filter(String::isNotBlank)
                            // Also adds the joined full name. For example, given "Ana", middle
                            // "Maria" and family "Lopez" gives "Ana Maria Lopez".
                            listOf(
                                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                                ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
                                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                            ).map { cursor.string(it) }.filter(String::isNotBlank)
                                .joinToString(" ")
                                .takeIf(String::isNotBlank)
                                ?.let { person.names += it }
                            // Phonetic parts go into their own set, separately and then joined,
                            // the same way as the plain names.
                            person.phonetic += listOf(
                                ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,
                                ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME,
                                ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME,
                            ).map { cursor.string(it) }.filter(String::isNotBlank)
                            listOf(
                                ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,
                                ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME,
                                ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME,
                            ).map { cursor.string(it) }.filter(String::isNotBlank)
                                .joinToString(" ")
                                .takeIf(String::isNotBlank)
                                ?.let { person.phonetic += it }
                        }
                        // A non-blank nickname becomes one more match term in the same set as the
                        // real names.
                        ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE -> {
                            val nickname = cursor.string(ContactsContract.CommonDataKinds.Nickname.NAME)
                            if (nickname.isNotBlank()) {
                                person.names += nickname
                            }
                        }
                    }
                }
            }
        } catch (_: SecurityException) {
            return failure("permission_required", "read_contacts_permission_denied")
        } catch (_: Exception) {
            return failure("failed", "contact_query_failed")
        }
        // Checked after the cursor is closed, so a capped scan never reaches the matcher.
        if (scanned > MAX_DATA_ROWS) {
            return failure("unavailable", "contact_scan_incomplete")
        }

        // Indexes this scan's phone rows by data id. Tokens are then built from the original row
        // rather than the matcher's copy; a match whose id is absent fails as a snapshot mismatch.
        val rowsByDataId = people.values.flatMap { it.phones }.associateBy { it.dataId }
        // One candidate per person, including people who have no phone rows and therefore an empty
        // phone list.
        val candidates = people.values.map { person ->
            SmsContactCandidate(
                contactId = person.id,
                displayName = person.name,
                names = person.names,
                phoneticNames = person.phonetic,
                phones = person.phones.map { candidate(context, it) },
            )
        }
        val result = RecipientMatcher.resolve(query, candidates, phoneLabel)
        // `scanned_contacts` counts people and `scanned_rows` counts every row read, including
        // skipped ones.
        val body = JSONObject()
            .put("resolver_version", 1)
            .put("resolution", result.status)
            .put("reason", result.reason)
            .put("scanned_contacts", candidates.size)
            .put("scanned_rows", scanned)
            .put("candidate_count", result.candidates.size)
            .put("complete", true)
        // The `return` calls inside these lambdas leave `resolve` itself, so one token failure
        // discards the whole result. By precedence, `more_choices` is added only on the choices
        // branch.
        result.unique?.let { match ->
            val row = rowsByDataId[match.phone.dataId]
                ?: return failure("failed", "contact_snapshot_mismatch")
            // A recipient token is created without the extra flag that choice tokens carry.
            val json = describe(match)
                .put(
                    "recipient_token",
                    ContactRecipientTokenStore.create(
                        context,
                        row,
                    ) ?: return failure("failed", "contact_safety_token_unavailable"),
                )
            body.put("recipient", json)
        } ?: body.put(
            "choices",
            JSONArray().also { choices ->
                result.candidates.take(MAX_CHOICES).forEach { match ->
                    val row = rowsByDataId[match.phone.dataId]
                        ?: return failure("failed", "contact_snapshot_mismatch")
                    // Choice tokens are created with the same `true` flag that `select` passes to
                    // `parse` and `matches`.
                    val json = describe(match)
                        .put(
                            "choice_token",
                            ContactRecipientTokenStore.create(
                                context,
                                row,
                                true,
                            ) ?: return failure("failed", "contact_safety_token_unavailable"),
                        )
                    choices.put(json)
                }
            },
        ).put("more_choices", result.candidates.size > MAX_CHOICES)
        return ContactExecution("ok", body)
    }

    /**
     * Trusts nothing cached in the token. It re-reads the phone row by data id and rejects the
     * token if it is expired, if the row is gone, or if the row no longer matches. Only then does
     * it mint a recipient token like the one `resolve` gives a unique match.
     */
    fun select(context: Context, choiceToken: String): ContactExecution {
        if (!ContactControl.status(context).canRead) {
            return failure("permission_required", "read_contacts_permission_required")
        }
        val parsed = ContactRecipientTokenStore.parse(choiceToken, true)
            ?: return failure("rejected", "recipient_choice_expired")
        val current = ContactControl.queryPhoneDataRow(context, parsed.dataId)
            ?: return failure("rejected", "recipient_choice_changed")
        if (!ContactRecipientTokenStore.matches(context, choiceToken, current, true)) {
            return failure("rejected", "recipient_choice_changed")
        }
        // The key is recomputed from the current row, so a number edited into an unusable form is
        // rejected here.
        val phone = candidate(context, current)
        if (phone.destinationKey.isBlank()) {
            return failure("rejected", "contact_phone_number_invalid")
        }
        val sendToken = ContactRecipientTokenStore.create(context, current)
            ?: return failure("failed", "contact_safety_token_unavailable")
        // The result reports the chosen row with score 1.0 and match "user_selected", in the same
        // shape as a unique match from `resolve`.
        val body = JSONObject()
            .put("resolver_version", 1)
            .put("resolution", "unique")
            .put("complete", true)
            .put(
                "recipient",
                describe(
                    RankedSmsRecipient(
                        phone,
                        1.0,
                        "user_selected",
                        true,
                    ),
                ).put("recipient_token", sendToken),
            )
        return ContactExecution("ok", body)
    }

    /**
     * `getTypeLabel` yields the custom label for a custom type and the localized standard name
     * otherwise.
     */
    private fun candidate(context: Context, row: ContactPhoneRow): SmsPhoneCandidate {
        return SmsPhoneCandidate(
            row.contactId,
            row.dataId,
            row.displayName,
            row.number,
            destinationKey(context, row),
            ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                context.resources,
                row.type,
                row.label,
            ).toString(),
            row.superPrimary,
            row.primary,
        )
    }

    /**
     * Returns "" for numbers that cannot be used as SMS destinations. Callers treat a blank key as
     * invalid.
     */
    private fun destinationKey(context: Context, row: ContactPhoneRow): String {
        val normalized = row.normalizedNumber.trim()
        // Accepts the provider's normalized number only as `+` followed by 7 to 15 digits with no
        // leading zero.
        if (normalized.matches(Regex("\\+[1-9][0-9]{6,14}"))) return normalized
        // Letters, `*`, `#`, `;` and `,` would be changed or lost by digit normalization, so such
        // numbers are refused up front.
        if (row.number.any(Char::isLetter) || row.number.any { it in "*#;," }) return ""
        val raw = PhoneNumberUtils.normalizeNumber(row.number)
        // After formatting is stripped, for example "(555) 123-4567" becomes "5551234567" (10
        // digits). The result must then be 7 to 15 digits with an optional plus.
        if (!raw.matches(Regex("\\+?[0-9]{7,15}"))) return ""
        // Region comes from the network, then the SIM, then the default locale, and is upper-cased
        // for the formatter.
        val country = (
            runCatching {
                val telephony = context.getSystemService(TelephonyManager::class.java)
                telephony
                    ?.networkCountryIso
                    ?.takeIf(String::isNotBlank)
                    ?: telephony?.simCountryIso
            }.getOrNull().orEmpty().ifBlank { Locale.getDefault().country }
        ).uppercase(Locale.ROOT)
        // If E.164 formatting fails or returns null, the stripped digits are kept. For example,
        // "5551234567" with "US" becomes "+15551234567".
        return runCatching { PhoneNumberUtils.formatNumberToE164(raw, country) }.getOrNull() ?: raw
    }

    /**
     * Only the last four digits are exposed as a suffix, alongside the full key and the string
     * ids.
     */
    private fun describe(match: RankedSmsRecipient): JSONObject {
        val phone = match.phone
        val safeName = phone.displayName.ifBlank { "Unnamed contact" }
        return JSONObject()
            .put("name", safeName)
            .put("phone_label", phone.label)
            .put("phone_suffix", phone.destinationKey.filter(Char::isDigit).takeLast(4))
            .put("destination_key", phone.destinationKey)
            .put("contact_id", phone.contactId.toString())
            .put("data_id", phone.dataId.toString())
            .put("match", match.match)
            .put("score", match.score)
    }

    /**
     * The status varies, but `resolution` is always "unavailable". Callers tell failure kinds
     * apart by status and reason.
     */
    private fun failure(status: String, reason: String) = ContactExecution(
        status,
        JSONObject()
            .put("resolver_version", 1)
            .put("resolution", "unavailable")
            .put("reason", reason),
    )

    /**
     * Per-contact accumulator. The linked sets drop duplicate names while keeping first-seen
     * order.
     */
    private data class Person(
        val id: Long,
        var name: String,
        val names: MutableSet<String> = linkedSetOf(),
        val phonetic: MutableSet<String> = linkedSetOf(),
        val phones: MutableList<ContactPhoneRow> = mutableListOf(),
    )

    /**
     * A null column value becomes an empty string and all values are trimmed, so blank checks
     * elsewhere also cover null.
     */
    private fun Cursor.string(column: String): String =
        getString(getColumnIndexOrThrow(column)).orEmpty().trim()

    private fun Cursor.long(column: String): Long =
        getLong(getColumnIndexOrThrow(column))

    private fun Cursor.int(column: String): Int =
        getInt(getColumnIndexOrThrow(column))
}
