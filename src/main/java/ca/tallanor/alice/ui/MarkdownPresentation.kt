/*
 * A thin Compose wrapper that passes assistant text and the caller's modifier straight to the
 * library's Material 3 Markdown composable.
 */
package ca.tallanor.alice.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.mikepenz.markdown.m3.Markdown

/** Android Markdown rendering for assistant-authored text. */
@Composable
internal fun AssistantMarkdown(markdown: String, modifier: Modifier = Modifier) {
    // Only content and modifier are set, so the library's defaults decide styling.
    Markdown(
        content = markdown,
        modifier = modifier,
    )
}
