/*
 * Drives the appearance and voice/display settings through the settings view. A small visual pack
 * zip is built in the cache directory and imported by answering the document picker. The tests
 * then check the avatar's frame, deleting a pack, refusing an incomplete one, manual selection
 * over automatic selection, lighting modes, solar lighting from fixed times, and stored voice and
 * threshold preferences. Each check reads the pack manager's current state through visual, or
 * reads the view's nodes, after the UI action. Native graphics mode is used so the PNGs packZip
 * encodes are real images.
 */
package ca.tallanor.alice.visual

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import ca.tallanor.alice.AppTest
import ca.tallanor.alice.aep.VoiceRepeatMode
import ca.tallanor.alice.data.VoiceInputMode
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalTime
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The appearance and voice/display settings, driven through the settings view. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VisualSettingsTest : AppTest() {
    /**
     * A getter, so each read, including those inside waitFor, sees the latest state rather than a
     * copy taken once.
     */
    private val visual get() = app.container.visualPackManager.state.value

    /**
     * Counts matching nodes in the whole tree, including nodes not on screen.
     */
    private fun count(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().size

    /** True once the avatar's frame is described with [text] (it is described only once drawn). */
    private fun avatarShows(text: String) = count(hasContentDescription(text, substring = true)) == 1

    /**
     * Scrolls to the field with this label, then replaces its whole text.
     */
    private fun field(label: String, value: String) = compose.onNodeWithText(label).performScrollTo().performTextReplacement(value)

    /** A pack in season all year (so automatic selection shows it), with day and night art. */
    private fun packZip(missing: AliceVisualExpression? = null): Uri {
        // Maps each expression's wire value to a one-path array, leaving out missing. For example,
        // missing = SAD leaves no "sad" key, which makes the day art incomplete.
        fun expressions(path: String) = JSONObject().apply {
            AliceVisualExpression.entries.filter { it != missing }.forEach { put(it.wireValue, JSONArray().put(path)) }
        }
        // An 8×8 PNG filled with one color.
        fun png(color: Int) = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // An annual schedule from 01-01 to 12-31 puts the pack in season on every date. The night
        // art sits in a folder of the zip while the day art is at its root.
        val manifest = JSONObject().put("formatVersion", 1).put("id", "test-pack").put("name", "Test Pack").put("version", 1)
            .put(
                "selection",
                JSONObject().put("type", "scheduled")
                    .put("schedule", JSONObject().put("type", "annual").put("start", "01-01").put("end", "12-31")),
            )
            .put(
                "variants",
                JSONObject().put("day", JSONObject().put("expressions", expressions("day.png")))
                    .put("night", JSONObject().put("expressions", expressions("night/night.png"))),
            )
        // The same file name is used on every call, so each call overwrites the last zip.
        val file = File(app.cacheDir, "test-pack.zip")
        ZipOutputStream(file.outputStream()).use { zip ->
            mapOf("manifest.json" to manifest.toString().toByteArray(), "day.png" to png(Color.YELLOW), "night/night.png" to png(Color.BLUE))
                .forEach { (name, bytes) ->
                    zip.putNextEntry(ZipEntry(name))
                    zip.write(bytes)
                    // Each entry is closed before the next one starts.
                    zip.closeEntry()
                }
        }
        return Uri.fromFile(file)
    }

    /** Opens settings, taps Import pack and answers the document picker with [uri]. */
    private fun importPack(uri: Uri) {
        toggleSettings()
        click("Import pack")
        val activity = shadowOf(compose.activity)
        // Answers the picker's pending request with RESULT_OK and the zip's URI as its data.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        // A status message appears whether the import succeeds or is refused, so tests expecting a
        // refusal can use this too.
        waitFor { visual.statusMessage != null }
    }

    @Test
    fun anImportedPacksFrameShowsOnTheAvatar() {
        pair()
        importPack(packZip())
        // The in-season pack becomes active after import without any selection by hand.
        assertEquals("test-pack", visual.activePackId)
        // Toggles settings again so the avatar view is shown.
        toggleSettings()
        waitFor { avatarShows("idle, Test Pack") }
    }

    @Test
    fun anImportedPackIsDeleted() {
        importPack(packZip())
        // Each imported pack gets a delete button named after it.
        click("Delete Test Pack")
        waitFor { visual.packs.none { it.id == "test-pack" } }
        compose.onNodeWithTag("visual-status").assertTextContains("Deleted visual pack")
        // With the imported pack gone, Core Alice is shown again.
        compose.onNodeWithText("Showing Core Alice", substring = true).assertIsDisplayed()
        // No delete buttons are left, so Core Alice offers none.
        assertEquals(0, count(hasText("Delete ", substring = true)))
    }

    @Test
    fun aPackMissingADayExpressionIsRefused() {
        importPack(packZip(missing = AliceVisualExpression.SAD))
        // Only sad is left out, and the message names it. The pack list is unchanged, still just
        // the core pack.
        compose.onNodeWithTag("visual-status").assertTextContains("Day artwork is incomplete: missing sad")
        assertEquals(listOf("core-alice"), visual.packs.map { it.id })
    }

    @Test
    fun manualSelectionOverridesThePackInSeason() {
        importPack(packZip())
        // Manual mode with Core Alice chosen wins over the Test Pack, which is in season.
        click("Use one pack")
        click("Core Alice")
        compose.onNodeWithText("Showing Core Alice", substring = true).assertIsDisplayed()
        assertEquals(VisualSelectionMode.MANUAL to "core-alice", visual.selectionMode to visual.activePackId)
    }

    @Test
    fun alwaysNightShowsThePacksNightArt() {
        pair()
        importPack(packZip())
        click("always night")
        toggleSettings()
        waitFor { avatarShows("Test Pack night") }
    }

    @Test
    fun theShownAvatarFollowsALightingChange() {
        pair()
        importPack(packZip())
        click("always day")
        toggleSettings()
        waitFor { avatarShows("Test Pack day") }
        // As refreshVisualsForTime publishes it when night falls while the avatar is shown.
        compose.runOnUiThread { app.container.visualPackManager.setLightingMode(VisualLightingMode.ALWAYS_NIGHT) }
        waitFor { avatarShows("Test Pack night") }
    }

    @Test
    fun solarWithoutALocationFollowsTheFixedTimes() {
        // The current time in minutes since midnight; for example, 14:30 gives 870.
        val now = LocalTime.now().let { it.hour * 60 + it.minute }
        // Wraps around midnight. For example, now = 30 gives now - 120 = -90, which becomes 1350
        // after mod 1440, shown as "22:30".
        fun clock(minutes: Int) = "%02d:%02d".format(minutes.mod(1440) / 60, minutes.mod(1440) % 60)
        toggleSettings()
        click("solar")
        // First round: day starts two hours from now and night began two hours ago, so it is
        // night. The second round swaps the times, so it is day. The two-hour margins keep the
        // result away from either boundary.
        for ((day, night, lighting) in listOf(Triple(now + 120, now - 120, "night"), Triple(now - 120, now + 120, "day"))) {
            field("Day starts (HH:MM)", clock(day))
            field("Night starts (HH:MM)", clock(night))
            click("Set lighting times")
            compose.onNodeWithText("Showing Core Alice, $lighting").assertExists()
        }
        // Setting the times keeps the mode at solar.
        assertEquals(VisualLightingMode.SOLAR, visual.lightingMode)
    }

    @Test
    fun voiceAndDisplaySettingsAreStoredAndThresholdsClamp() {
        val preferences = app.container.uiPreferences
        toggleSettings()
        // Each click changes one preference. The assertions read them back from uiPreferences, so
        // they are stored and not only shown.
        click("Hold to talk")
        click("Spoken replies")
        click("Regenerate voice")
        click("Hide messages over Alice after a while")
        assertEquals(VoiceInputMode.HOLD, preferences.voiceInputMode())
        assertFalse(preferences.voiceOutputEnabled())
        assertEquals(VoiceRepeatMode.REGENERATE, preferences.voiceRepeatMode())
        assertFalse(preferences.avatarMessagesAutoHide())
        // Amber 95 with red 50 is out of order. They come back as amber 90 and red 95, so setting
        // them clamps both values rather than refusing or keeping them.
        field("Context amber %", "95")
        field("Context red %", "50")
        click("Set context thresholds")
        compose.onNodeWithText("Context amber %").assertTextContains("90")
        compose.onNodeWithText("Context red %").assertTextContains("95")
    }
}
