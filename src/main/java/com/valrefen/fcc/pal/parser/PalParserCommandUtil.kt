package com.valrefen.fcc.pal.parser

import com.valrefen.fcc.pal.engine.PalCommandOptionArgument

class PalParserCommandUtil {
  companion object {
    /**
     * Splits on unquoted whitespace. Double quotes are dropped and toggle quoting, and a backslash
     * takes the next char literally. Example: a "b c" d\"e gives [a, b c, d"e].
     */
    fun tokenize(str: String): List<String> {
      val tokens = mutableListOf<String>()
      val len = str.length
      var escaped = false
      var sliceStart = 0
      var sliceEnd = -1
      var isQuoted = false
      var sb: StringBuilder? = null

      for (i in 0 until len) {
        val ch = str[i]

        if (escaped) {
          escaped = false
          // The escaped char starts the next slice, so it is copied as text and never treated as a
          // quote or a backslash.
          sliceStart = i
          sliceEnd = i
          continue
        }

        when (ch) {
          '"', '\\' -> {
            if ('"' == ch)
              isQuoted = !isQuoted // toggle isQuoted when quote is encountered
            else
              escaped = true // the next char is taken literally

            // keep a reference to the sb,
            if (sliceStart < i) { // so we can create one long string of the slices
              if (sb == null)
                sb = StringBuilder(i - sliceStart)
              sb.append(str, sliceStart, i)
            } else if (!isQuoted) {
              // instantiate on single " to force the following to create `sb` for the next sequence of chars
              sb = sb ?: StringBuilder()
            }

            sliceStart = i + 1
          }
          else -> if (!isQuoted && ch.isWhitespace()) {
            // A non-null sb marks a pending token even when it is empty, so a bare "" produces an
            // empty-string token.
            if (sb != null || sliceStart < i) {
              if (sb != null) {
                if (sliceStart < i) sb.append(str, sliceStart, i)
                tokens.add(sb.toString())
                sb = null
              } else {
                tokens.add(str.substring(sliceStart, i))
              }
            }
            sliceStart = i + 1
          }
        }
        sliceEnd = i
      }

      // sliceEnd is the last char read. If sliceStart is past it, only trailing whitespace
      // followed, and there is nothing left to add.
      if (sb != null || sliceStart <= sliceEnd) {
        if (sb != null) {
          if (sliceStart <= sliceEnd) sb.append(str, sliceStart, len)
          tokens.add(sb.toString())
        } else {
          tokens.add(str.substring(sliceStart))
        }
      }

      return tokens
    }

    /**
     * Args after "--", and a lone "-", are parameters. "--port=80" or "-port:80" gives ("port",
     * "80"), "--no-v" gives ("v", "0"), and a bare "-v" gives ("v", "1"). A repeated option keeps
     * its last value.
     */
    fun lex(args: List<String>): ParsedTokens {
      val params = mutableListOf<String>()
      val options = HashMap<PalCommandOptionArgument, String>()

      val length = args.size
      var offset = 0

      // If we should parse parameters for options ("-*" and "--*" params).
      var shouldParseOptions = true

      while (offset < length) {
        val next = args[offset++]
        when {
          !shouldParseOptions -> params.add(next)
          next.length <= 1 || next[0] != '-' -> params.add(next)
          next == "--" -> shouldParseOptions = false // Ignore all following args as options
          else -> { // Starts with '-' && len is > 1
            // Dropping one dash makes "--x" and "-x" the same, since substring(1) below strips the
            // remaining dash.
            val start = if (next[0] == '-' && next[1] == '-') next.substring(1) else next
            val indexOfDelimiter = start.indexOfAny(charArrayOf('=', ':'))
            val (name, arg) = if (indexOfDelimiter >= 0) {
              val name = start.substring(1, indexOfDelimiter)
              val arg = start.substring(indexOfDelimiter + 1)
              Pair(name, arg)
            } else {
              var name = start.substring(1)
              // "--no-A" --> ("A", "0")
              val arg: String
              if (name.startsWith("no-")) {
                name = name.substring(3)
                arg = "0"
              } else {
                arg = "1"
              }
              Pair(name, arg)
            }
            // Related to the above comment.
            // `arg` will either be interpreted as a bool or not at all, depending on
            // the expected `ArgumentType` of the `name`
            options[PalCommandOptionArgument.fromStr(name)] = arg
          }
        }
      }

      return ParsedTokens(
        parameters = params,
        options = options
      )
    }
  }
}
