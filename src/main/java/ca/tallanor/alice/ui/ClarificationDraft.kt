/*
 * Holds the in-progress answer to a clarification prompt and changes only through copies.
 * forPrompt resets the draft when the prompt changes, toggle edits multi-select picks, and
 * selectedChoices maps picks to labels. save flattens the draft into a list of primitives, and
 * restore rebuilds a draft from that list or returns null for any malformed list.
 */
package ca.tallanor.alice.ui

data class ClarificationDraft(
    val clarifyId: String = "",
    val choices: List<String> = emptyList(),
    val multiSelect: Boolean = false,
    val expanded: Boolean = true,
    val typing: Boolean = false,
    val text: String = "",
    val selectedIndices: List<Int> = emptyList()
) {
    /**
     * Keeps this draft, with its text and picks, only when id, options and multiSelect all match;
     * otherwise it starts fresh with default flags.
     */
    fun forPrompt(id: String, options: List<String>, multiple: Boolean): ClarificationDraft =
        if (clarifyId == id && choices == options && multiSelect == multiple) {
            this
        } else {
            ClarificationDraft(id, options.toList(), multiple)
        }

    fun toggle(index: Int): ClarificationDraft {
        // Single-select drafts and out-of-range indices are ignored, so single-select picks stay
        // empty.
        if (!multiSelect || index !in choices.indices) return this
        return copy(
            selectedIndices = if (index in selectedIndices) {
                selectedIndices - index
            } else {
                selectedIndices + index
            }.distinct().sorted()
        )
    }

    /**
     * Picks come back in index order, e.g. selected [2, 0] over [a, b, c] gives [a, c]; one
     * out-of-range index empties the whole result.
     */
    fun selectedChoices(): List<String> =
        if (!multiSelect || selectedIndices.any { it !in choices.indices }) {
            emptyList()
        } else {
            selectedIndices.distinct().sorted().map { choices[it] }
        }

    // Layout: id, multiSelect, expanded, typing, text, choice count, the choices, then the selected indices.
    fun save(): List<Any> =
        listOf(clarifyId, multiSelect, expanded, typing, text, choices.size) + choices + selectedIndices

    companion object {
        fun restore(values: List<Any?>): ClarificationDraft? {
            if (values.size < 6) return null
            (values[0] as? String) ?: return null
            (values[1] as? Boolean) ?: return null
            (values[2] as? Boolean) ?: return null
            (values[3] as? Boolean) ?: return null
            (values[4] as? String) ?: return null
            val choiceCount = values[5] as? Int ?: return null
            // The count must fit the tail after the six header values, e.g. size 8 allows at most
            // 2 choices; whatever follows the choices is read as selected indices.
            if (choiceCount < 0 || choiceCount > values.size - 6) return null
            val choices = values.subList(6, 6 + choiceCount).map { it as? String ?: return null }
            val selected = values.drop(6 + choiceCount).map { it as? Int ?: return null }
            // Rejects picks on a single-select draft, matching what toggle allows.
            if (selected.any { it !in choices.indices } || (values[1] != true && selected.isNotEmpty())) return null
            return ClarificationDraft(
                clarifyId = values[0] as String,
                choices = choices,
                multiSelect = values[1] as Boolean,
                expanded = values[2] as Boolean,
                typing = values[3] as Boolean,
                text = values[4] as String,
                selectedIndices = selected.distinct().sorted()
            )
        }
    }
}
