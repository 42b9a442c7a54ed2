/*
 * Holds one form field whose builder passes the name and the value's toString() through urlEncode.
 */
package com.zalsavel.android.net

class Field(val name: String, val value: Any) {
  @RequestDsl
  class Builder {
    var name = ""
    var value: Any = ""

    fun build(): Field {
      return Field(name.urlEncode(), value.toString().urlEncode())
    }
  }
}
