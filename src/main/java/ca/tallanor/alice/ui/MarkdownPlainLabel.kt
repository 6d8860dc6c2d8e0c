package ca.tallanor.alice.ui

/**
 * One plain line from assistant Markdown: link and image text kept, block markers and emphasis
 * marks dropped, all whitespace runs (newlines too) folded into single spaces.
 */
internal fun markdownToPlainLabel(markdown: String): String =
    markdown
        .replace(LINK, "$1")
        .replace(BLOCK_MARKER, "")
        .replace(EMPHASIS, "")
        .replace(WHITESPACE, " ")
        .trim()

private val LINK = Regex("!?\\[([^\\]]*)]\\([^)]*\\)")
private val BLOCK_MARKER = Regex("(?m)^\\s*(#{1,6}|>|[-*+]|\\d+[.)])\\s+")
private val EMPHASIS = Regex("[*`~]+|(?<!\\w)_+|_+(?!\\w)")
private val WHITESPACE = Regex("\\s+")
