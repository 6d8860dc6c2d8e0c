package ca.tallanor.alice

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import ca.tallanor.alice.aep.AgentWorkState
import ca.tallanor.alice.aep.ConnectionState
import ca.tallanor.alice.aep.ControlPhase
import ca.tallanor.alice.net.ImageDraftPhase
import java.time.Duration
import kotlin.math.roundToInt
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The conversation jobs, from the chat and avatar views against the stand-in server. */
class ConversationTest : AppTest() {
    @Before
    fun textReplies() {
        // Spoken replies would keep the reply player waiting on a clock that only the test moves.
        app.container.uiPreferences.setVoiceOutputEnabled(false)
    }

    /**
     * Switches views by the tab tagged view-<name>; for example, "chat" clicks view-chat.
     */
    private fun tab(name: String) = compose.onNodeWithTag("view-$name").performClick()

    private fun send(text: String) {
        compose.onNodeWithTag("message-input").performTextReplacement(text)
        compose.onNodeWithTag("send").performClick()
    }

    /**
     * Advances the main looper's clock by [ms] and fires what falls due in that span.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Holds the stop bar past its second, on the clock the bar reads. */
    private fun holdToStop() {
        // The compose clock is paused, so the press lasts exactly the 1,100 ms of looper time,
        // just past the one-second hold; autoAdvance is restored for the later steps.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithTag("hold-to-stop").performTouchInput { down(center) }
        idleFor(1_100)
        compose.onNodeWithTag("hold-to-stop").performTouchInput { up() }
        compose.mainClock.autoAdvance = true
    }

    /** Cuts the link as a network drop would, and waits out the backoff until the app is back. */
    private fun dropAndReconnect() {
        server.dropConnections()
        // Any state but READY counts as down, because the first look can catch the reconnect in
        // any phase.
        waitFor { state.session.connection != ConnectionState.READY }
        // 2.5 s of looper time covers the backoff before the next attempt.
        idleFor(2_500)
        waitFor { state.session.connection == ConnectionState.READY }
    }

    private fun startBusyTurn() {
        send("/busy")
        // A caption is awaited as well, so the turn has visibly started before a test stops or
        // resets it.
        waitFor { state.session.work == AgentWorkState.PROCESSING && state.caption.isNotEmpty() }
    }

    @Test
    fun textGetsItsReplyAndAnUnacknowledgedTurnGoesAgainAfterReconnect() {
        pair()
        tab("chat")
        // Whitespace alone must leave Send disabled.
        compose.onNodeWithTag("message-input").performTextReplacement("   ")
        compose.onNodeWithTag("send").assertIsNotEnabled()
        send("hello **there**")
        waitFor { state.lastAliceText.isNotEmpty() }
        // "hello **there**" counts as 2 words, and the stored text keeps its markdown.
        assertEquals("Heard 2 words: hello **there**", state.lastAliceText)
        assertEquals("hello **there**", state.lastUserText)
        // AssistantMarkdown renders the reply without its asterisks.
        waitFor { compose.onAllNodesWithText("Heard 2 words: hello there").fetchSemanticsNodes().isNotEmpty() }
        // A reply that lands while the exchange is off screen stays unread.
        tab("avatar")
        // On the avatar view the first reply counts as read; the reply to "second" lands while the
        // chat view is open and stays unread.
        waitFor { !state.unreadResponse }
        tab("chat")
        send("second")
        waitFor { state.lastAliceText == "Heard 1 word: second" }
        assertTrue(state.unreadResponse)

        // With receipts withheld the turn stays unacknowledged; the third input.text shows that it
        // left the app before the drop.
        server.silent = true
        send("lost receipt")
        waitFor { server.received("input.text").size == 3 }
        server.silent = false
        dropAndReconnect()
        waitFor { state.lastAliceText == "Heard 2 words: lost receipt" }
        // The first two input.text messages are earlier turns. The remaining two share one
        // turn_id, so the resend repeats the same turn.
        val (lost, again) = server.received("input.text").drop(2)
        assertEquals(lost.getString("turn_id"), again.getString("turn_id"))

        // Once the rows overflow the view, the newest reply still comes into sight.
        repeat(4) { send("more $it"); waitFor { state.conversationHistory.messages.last().content == "Heard 2 words: more $it" } }
        // Existence is awaited first, because assertIsDisplayed fails while the row is still being
        // added.
        waitFor { compose.onAllNodesWithText("Heard 2 words: more 3").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Heard 2 words: more 3").assertIsDisplayed()
    }

    @Test
    fun historyShowsInTheChatViewAndPagesOlderRowsThatARefreshKeeps() {
        pair()
        // 51 turns each add a user row and a reply, 102 rows in all, sent through the session
        // without touching the UI.
        repeat(51) { assertTrue(session.sendText("note $it", "text")) }
        waitFor { server.history().size == 102 && state.session.work == AgentWorkState.IDLE }
        // No history request goes out while the chat view is closed.
        assertTrue(server.received("conversation.history.request").isEmpty())
        tab("chat")
        // Opening the chat loads only the newest 100 of the 102 rows.
        waitFor { state.conversationHistory.messages.size == 100 }
        compose.onNodeWithText("Heard 2 words: note 50").assertExists()
        val metrics = state.conversationHistory.metrics
        assertEquals(102, metrics.messageCount)
        // The button's description carries the context usage rounded to a whole percent; for
        // example, 37.4 reads as 37%.
        compose.onNodeWithTag("new-conversation").assert(
            SemanticsMatcher.expectValue(SemanticsProperties.ContentDescription, listOf("New conversation, context ${metrics.contextPercent!!.roundToInt()}% used")),
        )

        compose.onNodeWithTag("history").performScrollToNode(hasTestTag("load-older"))
        compose.onNodeWithTag("load-older").performClick()
        waitFor { state.conversationHistory.messages.size == 102 }
        // The older page is requested before "3", and its two rows (note 0 and its reply) fill the
        // list to 102 with nothing left to load.
        assertEquals("3", server.payloads("conversation.history.request").last().getString("before"))
        assertEquals("note 0", state.conversationHistory.messages.first().content)
        assertFalse(state.conversationHistory.hasMore)
        compose.onNodeWithTag("load-older").assertDoesNotExist()

        // The refresh after a reply brings the newest 100 rows; the older window stays above them.
        send("one more")
        // The reply adds 2 rows, making 104: the refresh puts the newest 100 under the paged-in
        // older rows instead of replacing them.
        waitFor { state.conversationHistory.messages.size == 104 }
        assertEquals("note 0", state.conversationHistory.messages.first().content)
        assertFalse(state.conversationHistory.hasMore)

        // Off the chat view, replies no longer refresh the history.
        tab("avatar")
        compose.waitForIdle()
        assertTrue(session.sendText("unseen", "text"))
        waitFor { state.lastAliceText == "Heard 1 word: unseen" }
        // Of everything sent, the last message of either kind must be the input.text, so no
        // history request followed the unseen reply.
        val sent = server.received.map { it.optString("type") }
        assertEquals("input.text", sent.last { it == "input.text" || it == "conversation.history.request" })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPhotoRidesWithTheNextTurnAfterARetriedUploadAndCanBeRemoved() {
        pair()
        tab("chat")
        val activity = shadowOf(compose.activity)
        compose.onNodeWithTag("attach-camera").performClick()
        val camera = activity.nextStartedActivityForResult
        val photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // Bytes that are not a picture put the draft into ERROR.
        app.contentResolver.openOutputStream(photo)!!.use { it.write("not a picture".toByteArray()) }
        activity.receiveResult(camera.intent, Activity.RESULT_OK, null)
        waitFor { session.imageDraft.value?.phase == ImageDraftPhase.ERROR }
        // Mode "wt" truncates the file, so the 4×3 PNG replaces the text rather than following it.
        app.contentResolver.openOutputStream(photo, "wt")!!.use {
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        compose.onNodeWithText("Retry").performClick()
        waitFor { session.imageDraft.value?.phase == ImageDraftPhase.READY }
        send("what is this")
        // "what is this" is 3 words, and the reply goes on to describe the image it received.
        waitFor { state.lastAliceText.startsWith("Heard 3 words") }
        val imageId = server.payloads("input.text").last().getJSONArray("image_ids").getString(0)
        // The reply ends with the image id and the byte size the server stored, which ties the
        // upload and the turn to the same image.
        assertTrue(state.lastAliceText.endsWith("Image $imageId: ${server.image(imageId)!!.size} bytes."))
        // Sending consumes the staged draft.
        assertNull(session.imageDraft.value)
        // The history row shows the image, fetched back from the server.
        waitFor { compose.onAllNodesWithTag("history-image-$imageId").fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithTag("attach-gallery").performClick()
        val gallery = activity.nextStartedActivityForResult
        // The gallery result hands back the same photo URI as its data.
        activity.receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(photo))
        waitFor { session.imageDraft.value?.phase == ImageDraftPhase.READY }
        compose.onNodeWithTag("remove-staged-image").performClick()
        compose.onNodeWithTag("image-staged-row").assertDoesNotExist()
        send("no picture")
        waitFor { state.lastAliceText == "Heard 2 words: no picture" }
        // After removal, the next turn carries no image_ids key at all.
        assertFalse(server.payloads("input.text").last().has("image_ids"))
    }

    @Test
    fun holdToStopEndsTheTurnAndAnUnconfirmedStopIsChecked() {
        pair()
        tab("chat")
        startBusyTurn()
        val busyTurn = state.session.currentTurnId
        holdToStop()
        waitFor { state.session.control.phase == ControlPhase.COMPLETED }
        // Exactly one turn.cancel went out, aimed at the busy turn.
        assertEquals(busyTurn, server.payloads("turn.cancel").single().getString("target_turn_id"))
        assertEquals(AgentWorkState.IDLE, state.session.work)
        assertFalse(state.session.lifecycleBusy)
        compose.onNodeWithTag("hold-to-stop").assertDoesNotExist()

        // Its receipts lost, the next stop stays pending and is kept for a restart, which restores it as unknown.
        startBusyTurn()
        // Receipts are withheld, so the stop stays REQUESTED.
        server.silent = true
        holdToStop()
        waitFor { server.received("turn.cancel").size == 2 }
        server.silent = false
        val operation = server.payloads("turn.cancel").last().getString("operation_id")
        assertEquals(ControlPhase.REQUESTED, state.session.control.phase)
        // The saved record pairs the cancel's operation_id with UNKNOWN while the live phase is
        // still REQUESTED.
        assertEquals(operation to ControlPhase.UNKNOWN, session.lifecycleStore.load(state.profile)?.let { it.operationId to it.phase })
        // A reconciling receipt for the same operation does not finish the stop; it only marks the
        // control as needing a check.
        server.sendToAll("lifecycle.status", receipt(operation, "stop", state.session.currentTurnId, "reconciling"))
        waitFor { state.session.control.needsCheck }
        compose.onNodeWithText("Stop unconfirmed · Check status").performClick()
        waitFor { state.session.control.phase == ControlPhase.COMPLETED }
        // The check goes out as a conversation.sync.request carrying the same operation_id.
        assertEquals(operation, server.payloads("conversation.sync.request").last().getString("operation_id"))
        assertEquals(AgentWorkState.IDLE, state.session.work)
        // Completion removes the saved record.
        assertNull(session.lifecycleStore.load(state.profile))
    }

    @Test
    fun aStopReceiptForAnotherOperationIsIgnored() {
        pair()
        tab("chat")
        startBusyTurn()
        server.silent = true
        holdToStop()
        waitFor { server.received("turn.cancel").isNotEmpty() }
        server.silent = false
        val control = state.session.control
        // This completed receipt names an operation and turn the app never sent, so it must leave
        // the control and the busy turn untouched and only log a diagnostic.
        server.sendToAll("lifecycle.status", receipt("evt_other", "stop", "turn_other", "completed"))
        waitFor { state.diagnostics.any { it.contains("ignored lifecycle receipt evt_other") } }
        assertEquals(control, state.session.control)
        assertEquals(AgentWorkState.PROCESSING, state.session.work)
    }

    @Test
    fun newConversationWhileBusyIsConfirmedAndClearsTheConversation() {
        pair()
        tab("chat")
        send("before the reset")
        waitFor { state.conversationHistory.messages.size == 2 }
        startBusyTurn()
        // Captured before the reset, to check that it rises by exactly one.
        val generation = state.conversationGeneration
        compose.onNodeWithTag("new-conversation").performClick()
        // While a turn is busy, a new conversation needs confirming, and the request asks the
        // server to cancel the active turn.
        compose.onNodeWithText("Start new").performClick()
        waitFor { state.session.control.phase == ControlPhase.COMPLETED && !state.conversationResetInFlight }
        assertTrue(server.payloads("conversation.new").single().getBoolean("cancel_active"))
        assertEquals(generation + 1, state.conversationGeneration)
        assertEquals(1L, state.session.conversationEpoch)
        assertEquals("" to "", state.lastUserText to state.lastAliceText)
        assertEquals(AgentWorkState.IDLE, state.session.work)
        // A session id shows the new conversation's history has loaded, and it starts empty.
        waitFor { state.conversationHistory.sessionId != null }
        assertTrue(state.conversationHistory.messages.isEmpty())
        compose.onNodeWithText("Heard 3 words: before the reset").assertDoesNotExist()
    }

    @Test
    fun aRepeatedNewConversationReceiptResetsOnce() {
        pair()
        compose.onNodeWithTag("new-conversation").performClick()
        waitFor { state.session.control.phase == ControlPhase.COMPLETED }
        val generation = state.conversationGeneration
        val operation = server.payloads("conversation.new").single().getString("operation_id")
        // The same operation's receipt arrives again with conversation_generation 1; it must not
        // clear the conversation a second time.
        server.sendToAll("lifecycle.status", receipt(operation, "new_conversation", null, "completed").put("conversation_generation", 1))
        // A turn after the repeat keeps its texts, and the generation stays where the first reset
        // left it.
        assertTrue(session.sendText("after", "text"))
        waitFor { state.lastAliceText == "Heard 1 word: after" }
        assertEquals("after", state.lastUserText)
        assertEquals(generation, state.conversationGeneration)
    }

    @Test
    fun thinkingFollowsTheServerAndIsRefusedMidTurn() {
        pair()
        // The toggle only reflects the setting once the server has reported it.
        waitFor { state.thinking.known }
        val toggle = compose.onNodeWithTag("thinking-toggle")
        toggle.assert(SemanticsMatcher.expectValue(SemanticsProperties.ToggleableState, ToggleableState.Off))
        toggle.performClick()
        waitFor { state.thinking.isOn && !state.thinking.pending }
        toggle.assert(SemanticsMatcher.expectValue(SemanticsProperties.ToggleableState, ToggleableState.On))
        // Switching on sends effort "high".
        assertEquals("high", server.payloads("conversation.reasoning.set").single().getString("effort"))

        tab("chat")
        startBusyTurn()
        // Mid-turn the tap is refused at once: nothing goes pending and the setting stays on.
        toggle.performClick()
        assertFalse(state.thinking.pending)
        assertTrue(state.thinking.isOn)
    }

    @Test
    fun clarificationsAreAnsweredByAChoiceSeveralChoicesOrTextAndPlayed() {
        pair()
        tab("chat")
        // Choices follow each |, so this asks "Which colour?" with red, green and blue; /clarify+
        // asks for several choices.
        send("/clarify Which colour?|red|green|blue")
        waitFor { state.pendingClarify != null }
        tab("avatar")
        // choice-1 is the second choice, green.
        compose.onNodeWithTag("clarification-choice-1").performScrollTo().performClick()
        waitFor { state.pendingClarify == null && state.lastAliceText.isNotEmpty() }
        assertEquals("You answered \"Which colour?\": green", state.lastAliceText)
        compose.onNodeWithTag("clarification-card").assertDoesNotExist()

        tab("chat")
        send("/clarify+ Toppings?|ham|olives|basil")
        waitFor { state.pendingClarify?.multiSelect == true }
        tab("avatar")
        compose.onNodeWithTag("clarification-choice-0").performScrollTo().performClick()
        compose.onNodeWithTag("clarification-choice-2").performScrollTo().performClick()
        // The button counts the selected choices: ham and basil make 2.
        click("Continue (2)")
        waitFor { state.pendingClarify == null }
        waitFor { state.lastAliceText == "You answered \"Toppings?\": ham, basil" }

        tab("chat")
        // With no | the question takes a typed answer.
        send("/clarify Name the dog")
        waitFor { state.pendingClarify != null }
        tab("avatar")
        click("Play question")
        // Playing the question marks it heard and sends one clarify.play.
        waitFor { state.pendingClarify?.heard == true && server.received("clarify.play").size == 1 }
        click("Type answer")
        compose.onNodeWithTag("clarification-answer").performTextReplacement("Rex")
        click("Send answer")
        waitFor { state.lastAliceText == "You answered \"Name the dog\": Rex" }
        assertEquals("clarify_reply", server.payloads("input.text").last().getString("purpose"))
        assertNull(state.pendingClarify)
    }

    @Test
    fun aClarificationAnswerForAStaleIdIsRefused() {
        pair()
        tab("chat")
        send("/clarify First?|a|b")
        waitFor { state.pendingClarify != null }
        // The first question's id is kept; the second question then replaces it as the pending
        // one.
        val stale = state.pendingClarify!!.clarifyId
        send("/clarify+ Second?|a|b")
        waitFor { state.pendingClarify?.multiSelect == true }
        // All three answer paths refuse the stale id, and none leaves an answer marked in flight.
        assertFalse(session.respondClarify("a", "text", stale))
        assertFalse(session.respondClarifyChoices(stale, listOf("a"), "text"))
        assertFalse(session.sendText("a", "text", clarifyId = stale))
        assertFalse(state.pendingClarify!!.answerInFlight)
    }

    @Test
    fun reconnectRecoversAReplyFinishedWhileTheLinkWasDownAndItsExpression() {
        pair()
        tab("chat")
        send("hello")
        waitFor { state.lastAliceText == "Heard 1 word: hello" }
        send("/clarify Tea or coffee?|tea|coffee")
        waitFor { state.pendingClarify != null }
        tab("avatar")
        server.silent = true
        // The answer goes out while the server is silent, so the reply reaches only the server's
        // history and not the app.
        compose.onNodeWithTag("clarification-choice-1").performScrollTo().performClick()
        waitFor { server.history().last().getString("content").startsWith("You answered") }
        server.silent = false
        dropAndReconnect()
        val reply = server.history().last()
        // After the reconnect, the app catches up to the newest history row by its
        // platform_message_id.
        waitFor { state.lastFinalMessageId == reply.getString("platform_message_id") }
        assertEquals(reply.getString("content"), state.lastAliceText)
        assertTrue(state.unheardResponsePending)
        assertNull(state.pendingClarify)
        // The recovered reply brings its expression, happy, which is back to neutral once 60 s of
        // looper time have passed.
        assertEquals("happy", state.session.presentation.expression)
        idleFor(60_000)
        assertEquals("neutral", state.session.presentation.expression)
    }

    /**
     * Builds a lifecycle.status payload; target_turn_id is left out when [target] is null, as for
     * new_conversation.
     */
    private fun receipt(operation: String, kind: String, target: String?, phase: String) =
        JSONObject().put("operation_id", operation).put("kind", kind).put("phase", phase)
            .apply { if (target != null) put("target_turn_id", target) }
}
