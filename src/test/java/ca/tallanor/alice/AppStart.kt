package ca.tallanor.alice

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import ca.tallanor.alice.stubs.AliceStandInServer
import ca.tallanor.alice.stubs.AndroidKeyStoreStandIn
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start example (README: "Start the app"), left out of the test run by its name: the host's
 * part only. It installs the keystore stand-in, starts the stand-in server, lets Robolectric create
 * the app from its manifest (AliceApplication, then MainActivity), prints what the screen shows
 * and writes a picture of it to target/alice-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        val server = AliceStandInServer().start()
        println("Stand-in server: ${server.url}")
        println("Pairing code: ${server.newPairingCode()}")
        println("Pairing link: ${server.newPairingLink()}")
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
        println("The screen shows:")
        compose.onAllNodes(isRoot().not(), useUnmergedTree = true).fetchSemanticsNodes().forEach { node ->
            val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
            if (texts.isNotEmpty()) println("  " + texts.joinToString(" | "))
        }
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/alice-start.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote ${file.absolutePath}")
        server.shutdown()
    }
}
