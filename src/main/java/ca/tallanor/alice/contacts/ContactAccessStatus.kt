/*
 * Reports contact-read permission as JSON; read_reason is JSON null when reading is allowed,
 * otherwise a fixed reason code.
 */
package ca.tallanor.alice.contacts

import org.json.JSONObject

data class ContactAccessStatus(
    val readPermission: Boolean
) {
    val canRead: Boolean
        get() = readPermission

    fun toJson(): JSONObject {
        return JSONObject()
            .put("read_permission", readPermission)
            .put("read_available", canRead)
            .put("read_reason", if (canRead) JSONObject.NULL else "read_contacts_permission_required")
    }
}
