/*
 * Captures 16 kHz mono PCM16 microphone audio on an IO coroutine, writing each chunk to a per-turn
 * cache file and then passing it to the onCaptured observer and the onChunk sink. start builds and
 * starts an AudioRecord, sets recorder, job and cacheFile only once recording is confirmed, and
 * returns the file. stop clears those fields and stops the recorder before cancelling and joining
 * the job, then releases the recorder and returns the file. The volatile stopping flag is shared
 * with the capture loop so that errors caused by a deliberate stop are not reported. Only the
 * first failure message of a session is kept, until start or forgetCache clears it.
 */
package ca.tallanor.alice.audio

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class AudioCaptureController(
    private val context: Context,
    private val scope: CoroutineScope,
    private val onChunk: (ByteArray) -> Boolean,
    private val onCaptured: (ByteArray) -> Unit = {},
    private val onRecordingStateChanged: (Boolean) -> Unit = {},
    private val onError: (String) -> Unit,
) {
    private var recorder: AudioRecord? = null
    private var job: Job? = null
    private var cacheFile: File? = null
    // Written by the capture coroutine and read by callers on other threads, hence volatile.
    @Volatile private var failureMessage: String? = null
    @Volatile private var stopping = false

    init {
        // Drop PCM captures left over from earlier sessions.
        audioCacheDir().listFiles { file -> file.isFile && file.extension == "pcm" }?.forEach { file ->
            runCatching { file.delete() }
        }
    }

    fun hasPermission(): Boolean {
        return context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
    }

    // This tracks the job, not the recorder: after the loop breaks on a failure it returns false
    // while recorder is still set, so start keeps refusing until stop clears recorder.
    fun isRecording(): Boolean = job?.isActive == true

    fun failureMessage(): String? = failureMessage

    // runCatching turns every failed check and AudioRecord exception into a failed Result instead
    // of throwing to the caller.
    fun start(turnId: String): Result<File> = runCatching {
        check(hasPermission()) { "Microphone permission is not granted" }
        check(!isRecording() && recorder == null) { "Microphone is already recording" }

        failureMessage = null
        stopping = false
        val minimumBuffer = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        // getMinBufferSize signals an unsupported configuration with a negative error code.
        check(minimumBuffer > 0) { "16 kHz mono PCM16 capture is not supported on this device" }

        var nextRecorder: AudioRecord? = null
        try {
            // The size is in bytes, so a floor of 4096 bytes is 2048 samples, or 128 ms at 16 kHz
            // mono PCM16.
            val bufferSize = max(minimumBuffer, 4096)
            // The also block records the recorder in nextRecorder, so the catch block can stop and
            // release it when any later check throws.
            val candidate = AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize,
            ).also { nextRecorder = it }
            check(candidate.state == AudioRecord.STATE_INITIALIZED) {
                "AudioRecord initialization failed"
            }

            val file = File(audioCacheDir(), "$turnId.pcm")
            // A leftover file for the same turnId is removed, so the new capture does not land on
            // old audio.
            check(!file.exists() || file.delete()) { "Could not reset microphone cache" }

            candidate.startRecording()
            check(candidate.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                "AudioRecord did not enter recording state"
            }
            cacheFile = file
            recorder = candidate
            job = scope.launch(Dispatchers.IO) {
                try {
                    FileOutputStream(file).use { output ->
                        val buffer = ByteArray(bufferSize)
                        while (isActive) {
                            val read = candidate.read(buffer, 0, buffer.size, AudioRecord.READ_BLOCKING)
                            when {
                                read > 0 -> {
                                    // The copy is trimmed to the bytes actually read, and it stays
                                    // intact after the shared buffer is overwritten on the next
                                    // read.
                                    val chunk = buffer.copyOf(read)
                                    output.write(chunk)
                                    // Only observer exceptions are caught here. An exception from
                                    // onChunk goes to the outer catch instead.
                                    val observerFailure = runCatching {
                                        onCaptured(chunk)
                                    }.exceptionOrNull()
                                    if (observerFailure != null) {
                                        reportFailure(
                                            observerFailure.message ?: "Audio observer failed",
                                        )
                                        break
                                    }
                                    // When the sink returns false, capture ends, but the chunk is
                                    // already in the file.
                                    if (!onChunk(chunk)) {
                                        reportFailure("AEP send queue rejected microphone audio")
                                        break
                                    }
                                }
                                read < 0 -> {
                                    if (!stopping) {
                                        reportFailure("AudioRecord read failed: $read")
                                    }
                                    break
                                }
                            }
                        }
                        output.flush()
                    }
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (error: Throwable) {
                    if (!stopping) {
                        reportFailure(error.message ?: "Microphone capture failed")
                    }
                }
            }
            onRecordingStateChanged(true)
            file
        } catch (error: Throwable) {
            // recorder is assigned just before launch, so this matches only when launch or the
            // state callback threw after assignment.
            if (recorder === nextRecorder) {
                recorder = null
            }
            try {
                nextRecorder?.stop()
            } catch (_: Exception) {
            }
            try {
                nextRecorder?.release()
            } catch (_: Exception) {
            }
            cacheFile = null
            // The callback reports false even when true was never sent.
            onRecordingStateChanged(false)
            throw error
        }
    }

    suspend fun stop(): File? {
        val activeRecorder = recorder
        val activeJob = job
        recorder = null
        job = null
        stopping = true
        try {
            // The recorder is stopped first because the loop may be blocked inside read, and
            // coroutine cancellation alone does not interrupt a blocking call.
            activeRecorder?.stop()
        } catch (_: Exception) {
        }
        try {
            activeJob?.cancelAndJoin()
        } catch (error: Throwable) {
            try {
                activeRecorder?.release()
            } catch (_: Exception) {
            }
            onRecordingStateChanged(false)
            throw error
        }
        try {
            activeRecorder?.release()
        } catch (_: Exception) {
        }
        onRecordingStateChanged(false)
        // cacheFile stays set after stop, so with nothing recording this returns the previous file
        // again until cancel or forgetCache clears it.
        return cacheFile
    }

    suspend fun cancel(delete: Boolean = true) {
        val file = stop()
        if (delete) {
            runCatching { file?.delete() }
        }
        cacheFile = null
    }

    fun forgetCache() {
        cacheFile = null
        failureMessage = null
    }

    // onError receives every failure, but failureMessage keeps only the first one.
    private fun reportFailure(message: String) {
        if (failureMessage == null) {
            failureMessage = message
        }
        onError(message)
    }

    private fun audioCacheDir(): File {
        return File(context.cacheDir, "alice-audio").apply {
            // If directory creation fails during init, construction of the controller throws.
            if (!exists()) check(mkdirs()) { "Could not create Alice audio cache" }
        }
    }

    companion object {
        const val CHANNELS = 1
        const val SAMPLE_RATE = 16_000
    }
}
