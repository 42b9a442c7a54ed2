package com.valrefen.fcc.receipt

/**
 * Utility class to format strings with line breaks at a specified line length
 *
 * @param string the string whose contents are to be split into lines
 * @property maxLineLength the maximum length of a line
 * @param splitWords `true` to break lines after exactly [maxLineLength] characters, even in the middle of a word;
 * `false` to break lines only after the last whole word that fits.
 */
internal class LineBreaker(private val string: String, private val maxLineLength: Int, private val splitWords: Boolean) {

    companion object {
        private val whitespace = "\t\n\r ".toCharArray() // Tab, newline, carriage return and space
    }

    /**
     * Read cursor into string. It is never reset, so a second call to split returns an empty list.
     */
    private var offset = 0

    /**
     * Get the list of lines from the string
     */
    fun split(): List<String> {
        val results: MutableList<String> = ArrayList()
        var next = nextLine
        // A null line means only whitespace remains.
        while (!next.isNullOrEmpty()) {
            results.add(next)
            next = nextLine
        }
        return results
    }

    /**
     * Extract from a given substring then set position to follow its end
     *
     * @param lineEnd end of substring to extract
     * @return a substring of the internal string starting from its current position and ending at [lineEnd]
     */
    private fun extractLine(lineEnd: Int): String {
        val line = string.substring(offset, lineEnd)
        offset = lineEnd
        return line
    }

    /**
     * Find the index of the first character from [start] that is not a whitespace character.
     * If the whole string is whitespace, return [String.length]
     *
     * @param start index at which to start searching for the next word
     * @return index of the next non-whitespace character or [String.length] if only whitespace follows until the end of the string
     */
    private fun findWordStart(start: Int): Int {
        var result = start
        while (result < string.length && string[result] in whitespace) {
            result++
        }
        return result
    }

    /**
     * Find the index of the first whitespace character that occurs from [start] following non-whitespace characters
     *
     * @param start index from which to continue searching for the end of a word
     * @return index of the next whitespace character after [start]. If no whitespace occurs before the end of the
     * string, returns [String.length]
     */
    private fun findWordEnd(start: Int): Int {
        val result = string.indexOfAny(whitespace, start)
        return if (result < 0) string.length else result
    }

    /**
     * Find the index of the next occurrence of whitespace following the next word that occurs after [start]
     *
     * @param start index from which to search for the next word
     * @return index of the next occurrence of whitespace after the first non-whitespace character that occurs after
     * [start].
     */
    private fun findNextWordEnd(start: Int): Int {
        val nextWordStart = findWordStart(start)
        return findWordEnd(nextWordStart)
    }

    /**
     * Find the end index of the line that starts at [offset].
     * If there is a newline within the next [maxLineLength] characters then the end is the index of that newline
     * character. Otherwise the line ends after [maxLineLength] characters if [splitWords] is set, or after the last
     * whole word that fits.
     *
     * @return index at which the current line ends, never beyond the end of the string
     */
    private fun findLineEnd(): Int {
        val newLine = '\n'
        val maxEndIdx = offset + maxLineLength
        val newLineIdx = string.indexOf(newLine, offset)
        // A newline inside the window ends the line there, and the newline itself is left out.
        // Because the next line skips leading whitespace, consecutive newlines produce no blank
        // lines.
        if (newLineIdx in 0 until maxEndIdx) {
            return string.indexOf(newLine, offset)
        } else {
            return if (splitWords) {
                // The end is clamped to the string length. For example, "abcdefgh" with
                // maxLineLength 3 gives "abc", "def", "gh".
                if (string.length < maxEndIdx) string.length else offset + maxLineLength
            } else {
                // In word mode the line grows one whole word at a time while the word ends within
                // the window. For example, "one two three" with maxLineLength 8 gives "one two",
                // then "three". Trailing spaces never end up in a line.
                val realMaxEndIdx = if (maxEndIdx > string.length) string.length else maxEndIdx
                var result = findWordStart(offset)
                if (result >= realMaxEndIdx) {
                    realMaxEndIdx
                } else {
                    while (result < realMaxEndIdx) {
                        val nextWordEndIdx = findNextWordEnd(result)
                        if (nextWordEndIdx > realMaxEndIdx) {
                            break
                        }
                        result = nextWordEndIdx
                    }
                    if (result == findWordStart(offset)) realMaxEndIdx else result
                }
            }
        }
    }

    /**
     * Retrieve next line from the internal string.
     *
     * Side-effect: skips leading whitespace and sets [offset] to the end of the extracted line.
     *
     * @return next line from the internal string, or null if only whitespace remains.
     */
    private val nextLine: String?
        private get() {
            // Leading whitespace is dropped here, so no line starts with whitespace and
            // indentation is lost.
            offset = findWordStart(offset)
            return if (offset >= string.length) {
                null
            } else {
                val endIdx = findLineEnd()
                extractLine(endIdx)
            }
        }

}
