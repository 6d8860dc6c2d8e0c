/*
 * Reports whether the system assistant role is available and held by this app, and builds an
 * intent that opens voice input settings.
 */
package ca.tallanor.alice.assistant

import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.provider.Settings

object AssistantRole {
    fun snapshot(context: Context): AssistantRoleSnapshot {
        val manager = context.getSystemService(RoleManager::class.java)
        // A null RoleManager counts as unavailable, and held is false whenever the role is
        // unavailable.
        val available = manager?.isRoleAvailable(RoleManager.ROLE_ASSISTANT) == true
        val held = available && manager?.isRoleHeld(RoleManager.ROLE_ASSISTANT) == true
        return AssistantRoleSnapshot(
            roleApiAvailable = true,
            roleAvailable = available,
            roleHeld = held,
        )
    }

    fun systemAssistantSettingsIntent(): Intent =
        Intent(Settings.ACTION_VOICE_INPUT_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}
