/*
 * Sends a text through SmsManager and suspends until every part reports its sent result or a
 * timeout passes. A receiver is registered before sending, under an action made unique to this
 * call. Each part gets its own broadcast PendingIntent carrying its index. The receiver records
 * each part's result code once and completes a deferred when all parts have reported. On a timeout
 * or a send exception, the codes gathered so far are returned, and the receiver is always
 * unregistered at the end.
 */
package ca.tallanor.alice.sms

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.telephony.SmsManager
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

internal object SmsSentConfirmation {
    suspend fun await(
        context: Context,
        manager: SmsManager,
        destination: String,
        parts: ArrayList<String>,
        timeoutMs: Long,
    ): SmsCallbackResult {
        // The random suffix keeps broadcasts from an earlier or concurrent send from reaching this
        // receiver.
        val callbackAction = "${context.packageName}.SMS_SENT.${UUID.randomUUID()}"
        val results = CompletableDeferred<List<Int>>()
        // Int.MIN_VALUE marks a part that has no callback yet, and such entries are filtered out
        // of partial results.
        val resultCodes = IntArray(parts.size) { Int.MIN_VALUE }
        val seenParts = BooleanArray(parts.size)
        var seenCount = 0
        val receiver =
            object : BroadcastReceiver() {
                override fun onReceive(
                    receiverContext: Context?,
                    intent: Intent?,
                ) {
                    if (intent?.action != callbackAction) return
                    val partIndex = intent.getIntExtra("part_index", -1)
                    // Out-of-range or repeated indices are ignored so seenCount cannot overshoot;
                    // with 3 parts, index 3 or a second index 1 is dropped.
                    if (partIndex !in parts.indices || seenParts[partIndex]) return
                    seenParts[partIndex] = true
                    resultCodes[partIndex] = resultCode
                    seenCount += 1
                    // The deferred completes only when the last distinct part arrives, with codes
                    // in part order.
                    if (seenCount == parts.size && !results.isCompleted) {
                        results.complete(resultCodes.toList())
                    }
                }
            }

        // Android 13 and later require an export flag, and RECEIVER_NOT_EXPORTED accepts only
        // broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(
                receiver,
                IntentFilter(callbackAction),
                Context.RECEIVER_NOT_EXPORTED,
            )
        } else {
            @Suppress("DEPRECATION")
            context.registerReceiver(receiver, IntentFilter(callbackAction))
        }

        return try {
            val sentIntents =
                ArrayList<PendingIntent>(parts.size).apply {
                    for (index in parts.indices) {
                        val callback =
                            Intent(callbackAction)
                                .setPackage(context.packageName)
                                .putExtra("part_index", index)
                        add(
                            PendingIntent.getBroadcast(
                                context,
                                (System.nanoTime() + index).toInt(),
                                callback,
                                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                            ),
                        )
                    }
                }
            // A single part uses the plain send call, while longer texts pass one sent intent per
            // part in the same order.
            if (parts.size == 1) {
                @Suppress("DEPRECATION")
                manager.sendTextMessage(
                    destination,
                    null,
                    parts[0],
                    sentIntents[0],
                    null,
                )
            } else {
                @Suppress("DEPRECATION")
                manager.sendMultipartTextMessage(
                    destination,
                    null,
                    parts,
                    sentIntents,
                    null,
                )
            }
            // A null result means not every part reported before timeoutMs elapsed.
            val observed = withTimeoutOrNull(timeoutMs) { results.await() }
            if (observed == null) {
                SmsCallbackResult(
                    timedOut = true,
                    resultCodes = resultCodes.filter { it != Int.MIN_VALUE },
                )
            } else {
                SmsCallbackResult(
                    timedOut = false,
                    resultCodes = observed,
                )
            }
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so it propagates instead of becoming a result.
            throw exception
        } catch (exception: Exception) {
            // Some parts may already have gone out, so the partial codes are returned with an
            // uncertainty reason.
            SmsCallbackResult(
                timedOut = false,
                resultCodes =
                    resultCodes.filter {
                        it != Int.MIN_VALUE
                    },
                uncertaintyReason = "sms_dispatch_exception_outcome_unknown",
            )
        } finally {
            // Unregister errors are swallowed so they cannot replace the result or an exception
            // already in flight.
            runCatching { context.unregisterReceiver(receiver) }
        }
    }
}
