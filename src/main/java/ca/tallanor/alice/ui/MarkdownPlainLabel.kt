package ca.tallanor.alice.ui

/**
 * One plain line from assistant Markdown: link and image text kept, block markers and emphasis
 * marks dropped, all whitespace runs (newlines too) folded into single spaces.
 */
internal fun markdownToPlainLabel(markdown: String): String =
    markdown
        .replace(Regex("!?\\[([^\\]]*)]\\([^)]*\\)"), "$1")
        .replace(Regex("(?m)^\\s*(#{1,6}|>|[-*+]|\\d+[.)])\\s+"), "")
        .replace(Regex("[*`~]+|(?<!\\w)_+|_+(?!\\w)"), "")
        .replace(Regex("\\s+"), " ")
        .trim()
