/*
 * Replays a cached recording for a ledger turn under the same turn id, purpose, target and mapped
 * image, with a new stream id.
 */
package ca.tallanor.alice

import ca.tallanor.alice.aep.PendingTurn
import ca.tallanor.alice.data.AliceProfile
import ca.tallanor.alice.net.AepJson
import java.io.File
import java.io.FileInputStream

/**
 * Stream an audio file for the given turn, framed by audio begin/end
 * messages. Returns false as soon as any send fails.
 */
internal class AudioReplaySender(
    private val file: File,
    private val session: AliceSession,
    private val profile: AliceProfile,
    private val turn: PendingTurn,
    private val streamId: String,
) {
    fun execute(): Boolean = FileInputStream(file).use { input ->
        if (!session.connection.sendJson(
                AepJson.audioBegin(
                    profile.conversation,
                    turn.id,
                    streamId,
                    turn.purpose,
                    turn.targetTurnId,
                    session.imageIdsByTurn[turn.id]?.let { listOf(it) }.orEmpty(),
                ),
            )
        ) {
            return@use false
        }
        val buffer = ByteArray(8192)
        while (true) {
            val read = input.read(buffer)
            if (read <= 0) break
            if (!session.connection.sendBinary(buffer.copyOf(read))) return@use false
        }
        // The result is this final send: true means begin, every chunk and end were all accepted.
        // An empty file sends only begin and end.
        session.connection.sendJson(AepJson.audioEnd(profile.conversation, turn.id, streamId))
    }
}
