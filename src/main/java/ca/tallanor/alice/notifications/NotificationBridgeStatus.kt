package ca.tallanor.alice.notifications

/**
 * What the settings view shows about the notification bridge. Times are Unix milliseconds.
 */
data class NotificationBridgeStatus(
    val listenerAccessGranted: Boolean,
    val listenerConnected: Boolean,
    val pendingCount: Int,
    val lastUploadAtMs: Long?,
    val lastError: String?,
)
