/*
 * Keeps the most recent timestamped messages in memory, with both methods synchronized on the
 * instance.
 */
package ca.tallanor.alice.net

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DiagnosticsLog(private val maxEntries: Int = 80) {
    private val entries = ArrayDeque<String>()
    private val format = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    @Synchronized fun add(message: String) {
        // When full, the oldest entry is dropped before the new one is added.
        if (entries.size >= maxEntries) entries.removeFirst()
        entries += "${format.format(Date())}  $message"
    }

    @Synchronized fun snapshot(): List<String> = entries.toList()
}
