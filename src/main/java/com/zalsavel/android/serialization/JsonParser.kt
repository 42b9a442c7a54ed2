/*
 * Turns JSON text into a JsonElement tree with a recursive-descent reader. parse makes one Reader,
 * reads a single value, rejects anything but whitespace after it, and only then passes the tree to
 * the context. readValue picks readObject, readArray, readString or readLiteral from the next
 * non-blank character, and these call back into readValue for nested values. Escapes inside
 * strings go through readEscapeCharacter, and bare literals are typed by asJsonElement.
 */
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
        current == 'f' -> '\u000C' to 1
        current == 'n' -> '\n' to 1
        current == 't' -> '\t' to 1
        current == 'r' -> '\r' to 1
        current == 'u' -> {
            // Four characters must follow the u; with fewer the escape is unterminated.
            if (index + 4 > lastIndex) {
                throw JsonParseException(current, index, "Unterminated escape sequence")
            }

            var codePoint = Char(0)
            for (i in index + 1..index + 4) {
                val digit = get(i)
                val digitValue = when (digit) {
                    in '0'..'9' -> digit.code - '0'.code
                    in 'a'..'f' -> digit.code - 'a'.code + 10
                    in 'A'..'F' -> digit.code - 'A'.code + 10
                    else -> throw NumberFormatException("\\u" + substring(index..index + 4))
                }
                codePoint = (codePoint.code.shl(4) + digitValue).toChar()
            }
            codePoint to 5
        }
        else -> throw JsonParseException("Invalid escape sequence")
    }
}

/**
 * Types a bare literal by trying null, strict true/false, Int and then Double in that order, so
 * "42" becomes an Int, "3000000000" overflows Int and becomes a Double, and "abc" stays a String.
 */
internal fun String.asJsonElement(): JsonElement = when {
    this == "null" -> JsonNull()
    this.toBooleanStrictOrNull() != null -> JsonPrimitive(this.toBooleanStrictOrNull()!!)
    this.toIntOrNull() != null -> JsonPrimitive(this.toIntOrNull()!!)
    this.toDoubleOrNull() != null -> JsonPrimitive(this.toDoubleOrNull()!!)
    else -> JsonPrimitive(this)
}

/**
 * Reads JSON text into a [JsonElement] tree and hands it to the context. Literals that are neither
 * null, true, false nor a number are kept as strings; a malformed text throws [JsonParseException].
 */
class JsonParser {

    fun parse(json: String, serializationContext: JsonDeserializationContext) {
        val reader = Reader(json)
        val element = reader.readValue()
        reader.skipWhitespace()
        // Trailing content is an error, so "1 2" throws at the '2' instead of returning 1.
        if (reader.index < json.length) {
            throw JsonParseException(json[reader.index], reader.index, "Unexpected content after the JSON value")
        }
        serializationContext.onParsed(element)
    }

    /**
     * index is the one cursor shared by every read method; each leaves it just past what it
     * consumed.
     */
    private class Reader(private val json: String) {
        var index = 0

        fun skipWhitespace() {
            while (index < json.length && json[index].isWhitespace()) index++
        }

        private fun expect(char: Char) {
            skipWhitespace()
            if (index >= json.length || json[index] != char) {
                throw JsonParseException("Expected '$char' at index $index")
            }
            index++
        }

        /**
         * Skips whitespace before looking, so callers compare against the next meaningful
         * character and may then consume it with index++.
         */
        private fun peek(): Char {
            skipWhitespace()
            if (index >= json.length) throw JsonParseException("Unexpected end of JSON")
            return json[index]
        }

        fun readValue(): JsonElement = when (peek()) {
            '{' -> readObject()
            '[' -> readArray()
            '"' -> JsonPrimitive(readString())
            else -> readLiteral()
        }

        private fun readObject(): JsonObject {
            expect('{')
            val result = JsonObject()
            if (peek() == '}') {
                index++
                return result
            }
            while (true) {
                // Keys must be strings; a bare key such as {a:1} fails here.
                if (peek() != '"') throw JsonParseException(json[index], index, "Expected a key")
                val key = readString()
                expect(':')
                result.put(key, readValue())
                when (peek()) {
                    ',' -> index++
                    '}' -> { index++; return result }
                    else -> throw JsonParseException(json[index], index, "Expected ',' or '}'")
                }
            }
        }

        private fun readArray(): JsonArray {
            expect('[')
            val result = JsonArray()
            if (peek() == ']') {
                index++
                return result
            }
            while (true) {
                result.push(readValue())
                when (peek()) {
                    ',' -> index++
                    ']' -> { index++; return result }
                    else -> throw JsonParseException(json[index], index, "Expected ',' or ']'")
                }
            }
        }

        /**
         * Collects characters until an unescaped quote; index ends just past that quote.
         */
        private fun readString(): String {
            expect('"')
            val result = StringBuilder()
            while (true) {
                if (index >= json.length) throw JsonParseException("Unterminated string")
                when (val current = json[index]) {
                    '"' -> { index++; return result.toString() }
                    '\\' -> {
                        if (index + 1 > json.lastIndex) throw JsonParseException(current, index, "Unterminated escape sequence")
                        val (char, length) = json.readEscapeCharacter(index + 1)
                        result.append(char)
                        index += 1 + length
                    }
                    else -> { result.append(current); index++ }
                }
            }
        }

        private fun readLiteral(): JsonElement {
            val start = index
            // A literal ends at a comma, a closing bracket or brace, a space, tab or line break,
            // so in [12,true] the first literal is 12; an empty literal throws.
            while (index < json.length && json[index] !in ",}] \t\r\n") index++
            if (start == index) throw JsonParseException(json[index], index, "Unexpected character")
            return json.substring(start, index).asJsonElement()
        }
    }
}
