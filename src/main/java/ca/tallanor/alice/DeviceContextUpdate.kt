package ca.tallanor.alice

/**
 * Re-send the device context.
 */
internal class DeviceContextUpdate(
    private val session: AliceSession,
) {
    /**
     * Holds no state of its own; every call sends the context again.
     */
    fun execute() {
        session.sendDeviceContext()
    }
}
