/*
 * Holds the server URL, pairing code and a blank flag in saveable state, so they survive activity
 * recreation, and hands trimmed values to onPair only when both fields hold text. The pairing
 * itself runs elsewhere; the form reads only pairingInProgress and pairingError from state.
 */
package ca.tallanor.alice.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import ca.tallanor.alice.AliceAppState

/**
 * Server URL and pairing code; Pair is refused locally while either is blank and is disabled while
 * a pairing runs.
 */
@Composable
internal fun PairingForm(state: AliceAppState, onPair: (String, String) -> Unit, modifier: Modifier = Modifier) {
    // Seeded once from the profile's server URL; rememberSaveable has no key here, so a later
    // profile change does not reset what is typed.
    var serverUrl by rememberSaveable { mutableStateOf(state.profile.serverUrl) }
    var code by rememberSaveable { mutableStateOf("") }
    // Set only by a Pair press and cleared only by a later press that finds both fields filled;
    // while true, its own message replaces state.pairingError.
    var blank by rememberSaveable { mutableStateOf(false) }
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Pair this phone with Alice", style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(
            serverUrl,
            { serverUrl = it },
            Modifier.fillMaxWidth().testTag("pair-server-url"),
            label = { Text("Server URL") },
            singleLine = true,
        )
        OutlinedTextField(
            code,
            { code = it },
            Modifier.fillMaxWidth().testTag("pair-code"),
            label = { Text("Pairing code") },
            singleLine = true,
        )
        // isBlank treats a field of only spaces as empty, so a code of "  " sets blank and onPair
        // is not called; values that pass are trimmed before they are sent.
        Button(
            onClick = {
                blank = serverUrl.isBlank() || code.isBlank()
                if (!blank) onPair(serverUrl.trim(), code.trim())
            },
            enabled = !state.pairingInProgress,
            modifier = Modifier.testTag("pair-button"),
        ) { Text("Pair") }
        if (state.pairingInProgress) LinearProgressIndicator(Modifier.fillMaxWidth().testTag("pairing-progress"))
        (if (blank) "Enter the server URL and the pairing code." else state.pairingError)?.let {
            // Nothing is shown when blank is false and pairingError is null.
            Text(it, Modifier.testTag("pairing-error"), color = MaterialTheme.colorScheme.error)
        }
    }
}
