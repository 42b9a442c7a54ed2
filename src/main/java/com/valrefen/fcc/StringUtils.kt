/*
 * Provides string helpers for repeating a character, masking the middle of a string, padding a
 * StringBuilder out to a column, and building a string through a StringBuilder receiver. The
 * JvmName top-level functions give Java callers static entry points that delegate to the
 * extensions.
 */
package com.valrefen.fcc

internal const val END_OF_LINE = '\n'

internal fun Char.repeat(n: Int) = CharArray(n) { this }.joinToString("")

@JvmName("repeatOf")
internal fun repeat(char: Char, n: Int) = char.repeat(n)

@JvmName("maskStringOf")
internal fun maskString(orig: String, maskChar: Char, nrUnmaskedStart: Int, nrUnmaskedEnd: Int) = orig.maskString(maskChar, nrUnmaskedStart, nrUnmaskedEnd)

internal fun String.maskString(maskChar: Char, preLen: Int, postLen: Int): String {
    // A string shorter than the two kept parts together is returned unmasked. For example, "1234"
    // with 2 and 3 stays "1234".
    if (isEmpty() || length < preLen + postLen) {
        return this
    }

    val sb = StringBuilder()

    if (preLen > 0) {
        sb.append(this.substring(0, preLen))
    }

    // Masks length minus both kept parts. For example, "123456789" with 2 and 3 gives "12****789".
    // When the length equals the sum, the range 1..0 is empty and nothing is masked.
    for (i in 1..(this.length - (preLen + postLen))) {
        sb.append(maskChar)
    }

    if (postLen > 0) {
        sb.append(this.substring(this.length - postLen, this.length))
    }

    return sb.toString()
}

@JvmName("padToOf")
internal fun padTo(builder: StringBuilder, offset: Int, padChar: Char) = builder.padTo(offset, padChar)

internal fun StringBuilder.padTo(offset: Int, padChar: Char): StringBuilder {
    val delta = offset - length
    
    // A builder already at or past offset is left as it is. A length of 5 with offset 8 appends
    // three pad characters.
    return append(padChar.repeat(if (delta < 0) {
        0
    } else {
        delta
    }))
}

internal fun withLine(func: StringBuilder.() -> Unit) : String = buildString(func)
