/*
 * Checks through AppTest's compose rule that the launched, unpaired app shows the pairing form's
 * two field labels and its Pair button.
 */
package ca.tallanor.alice

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

class AppLaunchTest : AppTest() {
    @Test
    fun unpairedAppShowsThePairingForm() {
        compose.onNodeWithText("Server URL").assertIsDisplayed()
        compose.onNodeWithText("Pairing code").assertIsDisplayed()
        compose.onNodeWithText("Pair").assertIsDisplayed()
    }
}
