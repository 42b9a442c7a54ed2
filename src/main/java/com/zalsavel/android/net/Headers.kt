/*
 * Collects HTTP headers as a map from each name to its list of values, filled through the header
 * DSL. Lookups through get and containsKey ignore case, but put stores the name exactly as given,
 * so a key's original spelling is preserved.
 */
package com.zalsavel.android.net

import java.util.Locale

@RequestDsl
class Headers : HashMap<String, MutableList<String>>() {
  fun header(block: Header.Builder.() -> Unit) {
    Header.Builder().apply(block).build().let {
      // A name already present in any letter case has its value appended to the existing list; a
      // new name starts a one-element list.
      if (containsKey(it.name)) {
        (get(it.name) as? MutableList<String>)?.let { values ->
          values += it.value
        }
      } else {
        put(it.name, mutableListOf(it.value))
      }
    }
  }

  override fun putAll(from: Map<out String, MutableList<String>>) =
    from.filter {
      it.key != null
    }.let {
      super.putAll(it)
    }

  override fun put(key: String, value: MutableList<String>): MutableList<String>? {
    return super.put(key, value)
  }

  override fun putIfAbsent(key: String, value: MutableList<String>): MutableList<String>? {
    return super.putIfAbsent(key, value)
  }

  // Header names are matched case-insensitively
  override fun get(key: String): MutableList<String>? {
    // Each call rebuilds a map with lowercased keys, so its cost grows with the number of headers;
    // with "Content-Type" stored, get("content-type") returns that entry's list.
    return entries.associate {
      it.key.lowercase(Locale.ENGLISH) to it.value
    }[key.lowercase(Locale.ENGLISH)]
  }

  override fun containsKey(key: String): Boolean {
    return entries.associate {
      it.key.lowercase(Locale.ENGLISH) to it.value
    }.containsKey(key.lowercase(Locale.ENGLISH))
  }
}
