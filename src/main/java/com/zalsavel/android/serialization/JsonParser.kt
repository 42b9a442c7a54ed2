package com.zalsavel.android.serialization

private fun String.readEscapeCharacter(index: Int): Pair<Char, Int> {
    val current = get(index)
    return when {
        current == '"' -> '"' to 1
        current == '\'' -> '\'' to 1
        current == '\\' -> '\\' to 1
        current == '/' -> '/' to 1
        current == '\n' -> '\n' to 1
        current == 'b' -> '\b' to 1
        current == 'n' -> '\n' to 1
        current == 't' -> '\t' to 1
        current == 'r' -> '\r' to 1
        current == 'u' -> {
            // The four hex digits sit at index+1..index+4, so index+4 must still be inside the
            // string.
            if (index + 4 > lastIndex) {
                throw JsonParseException(current, index, "Unterminated escape sequence")
            }

            var codePoint = Char(0)
            for (i in index + 1..index + 4) {
                val digit = get(i)
                val x = when (digit) {
                    in '0'..'9' -> digit.code - '0'.code
                    in 'a'..'f' -> digit.code - 'a'.code + 10
                    in 'A'..'F' -> digit.code - 'A'.code + 10
                    else -> throw NumberFormatException("\\u" + substring(index..index + 4))
                }
                // Each hex digit shifts the value left 4 bits. For example, "00e9" gives 0, 0, 0xE
                // and then 0xE9.
                codePoint = (codePoint.code.shl(4) + x).toChar()
            }
            codePoint to 5
        }
        else -> throw JsonParseException("Invalid escape sequence")
    }
}

internal fun String.asJsonElement(): JsonElement = when {
    this == "null" -> JsonNull()
    // The order matters. "null" and strict true/false are tested first, and Int comes before
    // Double so "42" stays an Int while "4.2" becomes a Double. Anything else stays a String.
    this.toBooleanStrictOrNull() != null -> JsonPrimitive(this.toBooleanStrictOrNull()!!)
    this.toIntOrNull() != null -> JsonPrimitive(this.toIntOrNull()!!)
    this.toDoubleOrNull() != null -> JsonPrimitive(this.toDoubleOrNull()!!)
    else -> JsonPrimitive(this)
}
