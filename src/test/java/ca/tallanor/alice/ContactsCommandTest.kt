package ca.tallanor.alice

import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ContactsCommandTest : AppTest() {
    @Test
    fun searchesResolvesAndChoosesContacts() {
        pair()
        val contacts = ContactsProviderStandIn.register()
        contacts.phone(11, 1, "Ann Lee", "+14155550111")
        contacts.phone(21, 2, "Bob Lee", "+14155550122")
        // Nothing is granted yet, so the answer is a status with a reason instead of a result.
        val denied = command("contacts.search", """{"query": "lee"}""")
        assertEquals("permission_required", denied.getString("status"))
        assertEquals("read_contacts_permission_required", denied.getJSONObject("result").getString("reason"))

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        val found = command("contacts.search", """{"query": "lee", "limit": 1}""").getJSONObject("result")
        assertEquals(1, found.getInt("count"))
        val ann = found.getJSONArray("contacts").getJSONObject(0)
        assertEquals("Ann Lee", ann.getString("display_name"))
        // The search result gives the number without its +1 prefix, while sms_resolve below
        // returns the full +14155550122 as destination_key.
        assertEquals("4155550111", ann.getJSONArray("phones").getJSONObject(0).getString("number"))

        val unique = command("contacts.search", """{"mode": "sms_resolve", "query": "Bob Lee"}""").getJSONObject("result")
        assertEquals("unique", unique.getString("resolution"))
        assertEquals("+14155550122", unique.getJSONObject("recipient").getString("destination_key"))

        val ambiguous = command("contacts.search", """{"mode": "sms_resolve", "query": "Lee"}""").getJSONObject("result")
        assertEquals("ambiguous", ambiguous.getString("resolution"))
        val choices = ambiguous.getJSONArray("choices")
        assertEquals(2, choices.length())
        // The second choice is Bob Lee, as the chosen recipient's name below confirms; its token
        // alone identifies him in the sms_choice call.
        val token = choices.getJSONObject(1).getString("choice_token")
        val chosen = command("contacts.search", """{"mode": "sms_choice", "choice_token": "$token"}""").getJSONObject("result")
        assertEquals("Bob Lee", chosen.getJSONObject("recipient").getString("name"))
        assertEquals("user_selected", chosen.getJSONObject("recipient").getString("match"))
    }
}
