/*
 * Holds one HTTP header name and value pair, built through a DSL builder whose fields default to
 * empty strings, plus constants for common header names.
 */
package com.zalsavel.android.net

class Header(val name: String, val value: String) {
  @RequestDsl
  class Builder {
    var name = ""
    var value = ""

    fun build(): Header {
      return Header(name, value)
    }
  }

  companion object {
    const val NAME_ACCEPT = "Accept"
    const val NAME_CONTENT_TYPE = "Content-Type"
  }
}
