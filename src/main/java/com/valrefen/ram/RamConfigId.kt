/*
 * Pairs a category and index, joined as "category:index" by key.
 */
package com.valrefen.ram

data class RamConfigId(
    val category: String,
    val index: String
)
{
    val key: String get() = "$category:$index"
}
