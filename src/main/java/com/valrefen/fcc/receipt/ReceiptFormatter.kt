/*
 * Builds plain-text receipt output by appending fixed-width lines to one StringBuilder, which
 * toString returns. Callers write in print order, because nothing is ever removed or reordered.
 * Every line fits within effectiveWidth, the print width minus both margins, and most writers
 * first emit marginLeft spaces outside that width. writeLine does the left/centre/right placement
 * that writeKeyValue, writeTextBlock and the header and footer helpers reuse.
 */
package com.valrefen.fcc.receipt

import com.valrefen.fcc.padTo
import com.valrefen.fcc.repeat
import com.valrefen.fcc.withLine
import kotlin.math.max

class ReceiptFormatter(printWidth: Int, marginRight: Int, private val marginLeft: Int) {
    /**
     * Column where write2Column starts values. Set it with setCol2Offset before calling; it
     * defaults to 0.
     */
    internal var col2Offset = 0
    /**
     * For example, width 40 with marginLeft 2 and marginRight 2 gives 36. Zero or negative results
     * are not rejected here.
     */
    internal val effectiveWidth = printWidth - (marginLeft + marginRight)
    private val sb = StringBuilder()

    fun setCol2Offset(offset: Int) {
        col2Offset = offset
    }

    fun writeLeftMargin() {
        writeLeftMargin(sb)
    }

    internal fun writeLeftMargin(builder: StringBuilder) {
        builder.append(repeat(' ', marginLeft))
    }

    /**
     * A null or empty reason gives "X " plus underscores filling the rest of the width (38 at
     * width 40). max keeps the count from going negative.
     */
    fun writeSignatureLine(noSigReason: String?) {
        writeLeftMargin()
        sb.append(withLine {
            if (!noSigReason.isNullOrEmpty()) {
                append("X ")
                append(noSigReason)
            } else {
                append("X ")
                append(repeat('_', max(effectiveWidth - 2, 0)))
            }
            append('\n')
        })
    }

    /**
     * Centres the label between runs of the symbol. With no label, a full-width rule is written
     * instead.
     */
    fun writeBanner(symbol: Char, label: String?) {
        if (label.isNullOrEmpty()) {
            writeLeftMargin()
            sb.append(repeat(symbol, effectiveWidth)).append('\n')
            return
        }
        var labelAdjustment = 1
        // an odd remainder is absorbed by an extra space after the label
        var remaining = effectiveWidth - (label.length + 2)
        if (remaining % 2 != 0) {
            remaining--
            labelAdjustment = 2
        }
        // The floor of 1 keeps a symbol on each side when the label is wider than the width, which
        // lets the line overrun.
        val floorWidthOverTwo = max(remaining / 2, 1)
        writeLeftMargin()
        sb.append(repeat(symbol, floorWidthOverTwo)).append(' ').append(label)
        sb.append(repeat(' ', labelAdjustment)).append(repeat(symbol, floorWidthOverTwo))
        sb.append('\n')
    }

    fun write2Column(label: String?, value: String?) {
        writeLeftMargin()
        // The strict comparison sends the exact-fit case to the wrapping branch.
        if ((label?.length ?: 0) + (value?.length ?: 0) + col2Offset < effectiveWidth) sb.append(withLine {
            append("$label:")
            padTo(this, col2Offset, ' ')
            append(value)
            append('\n')
        }) else {
            // The value is split into pieces no wider than the space after col2Offset. Only the
            // first piece carries the label, and later pieces get a fresh left margin and are
            // padded to the same column.
            val maxWidth: Int = effectiveWidth - col2Offset
            val valueLines = LineBreaker(value.toString(), maxWidth, true).split()
            valueLines.forEachIndexed { index, line ->
                if (index > 0) {
                    writeLeftMargin()
                }
                sb.append(withLine {
                    if (index == 0) {
                        append("$label:")
                    }
                    padTo(this, col2Offset, ' ')
                    append(line)
                    append('\n')
                })
            }
        }
    }

    //Handles StringBuilder logic for KeyValue type lines
    fun writeKeyValue(key: String, value: String?) {
        if (value == null) {
            writeLine(key, null, "(null)")
            return
        }
        val keyLine = "$key: "
        // Example at width 40: key "Auth" and a 36-character value need 6 + 36 = 42 columns. The
        // key then goes on its own line, and the value goes right-aligned on the next.
        val splitLine = keyLine.length + value.length > effectiveWidth
        if (splitLine) {
            writeLine(keyLine, null, null)
            writeLine(null, null, value)
        } else {
            writeLine(keyLine, null, value)
        }
    }

    /**
     * Places left text at column 0, mid centred and right flush to effectiveWidth. Any piece whose
     * start column is already passed by earlier text moves to a new line that begins with the left
     * margin.
     */
    fun writeLine(left: String?, mid: String?, right: String?) {
        writeLeftMargin()
        sb.append(withLine {
            var nextPos = 0
            if (!left.isNullOrEmpty()) {
                append(left)
                nextPos = left.length
            }
            if (!mid.isNullOrEmpty()) {
                // Example at width 40: a 2-character mid starts at column 19.
                val startColumn = (effectiveWidth - mid.length) / 2
                // The move to a new line happens only when text overruns; touching the start
                // column is allowed.
                if (nextPos > startColumn) {
                    this.append('\n')
                    writeLeftMargin(this)
                    padTo(this, length + startColumn, ' ')
                } else {
                    padTo(this, startColumn, ' ')
                }
                append(mid)
                nextPos = mid.length + startColumn
            }
            if (!right.isNullOrEmpty()) {
                val startColumn = effectiveWidth - right.length
                if (nextPos > startColumn) {
                    this.append('\n')
                    writeLeftMargin(this)
                    padTo(this, length + startColumn, ' ')
                } else {
                    // Pads by the remaining gap startColumn - nextPos, measured from the builder's
                    // current length.
                    padTo(this, startColumn - nextPos + length, ' ')
                }
                append(right)
            }
            append('\n')
        })
    }

    /**
     * Shorthand for a label at the left and a value flush right.
     */
    fun writeLine(label: String?, valueParam: String?) {
        writeLine(label, null, valueParam)
    }

    fun writeDashRule() {
        writeBanner('-', null)
    }

    /**
     * Raw text and blank lines get no left margin.
     */
    fun writeRaw(raw: String) {
        sb.append(raw)
    }

    fun writeBlankLine() {
        sb.append('\n')
    }

    enum class Alignment {
        LEFT, CENTER, RIGHT
    }

    /**
     * Null or empty text writes nothing, not even the trailing blank line. Otherwise the text is
     * broken to effectiveWidth, and each piece is aligned on its own line.
     */
    fun writeTextBlock(text: String?, alignment: Alignment) {
        if (!text.isNullOrEmpty()) {
            LineBreaker(text, effectiveWidth, false).split().forEach { line ->
                when (alignment) {
                    Alignment.LEFT -> writeLine(line, null, null)
                    Alignment.CENTER -> writeLine(null, line, null)
                    Alignment.RIGHT -> writeLine(null, null, line)
                }
            }
            writeBlankLine()
        }
    }

    override fun toString(): String {
        return sb.toString()
    }

    /**
     * A null header writes nothing. An empty header, which is the ReceiptConfig default, still
     * writes two blank lines, because writeTextBlock skips empty text.
     */
    fun printHeader(text: String?) {
        if (text != null) {
            writeBlankLine()
            writeTextBlock(text, Alignment.CENTER)
            writeBlankLine()
        }

    }

    /**
     * Like printHeader, but with no leading blank line.
     */
    fun printFooter(text: String?) {
        if (text != null) {
            writeTextBlock(text, Alignment.CENTER)
            writeBlankLine()
        }
    }
}
