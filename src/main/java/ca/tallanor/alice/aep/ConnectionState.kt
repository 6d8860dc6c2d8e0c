/*
 * Connection lifetime states; InteractionPolicy enables controls only in READY and only when
 * paired.
 */
package ca.tallanor.alice.aep

/** Connection lifetime state. */
enum class ConnectionState {
    DISCONNECTED,
    CONNECTING,
    HANDSHAKING,
    READY,
    RECONNECTING,
    FAILED,
}
