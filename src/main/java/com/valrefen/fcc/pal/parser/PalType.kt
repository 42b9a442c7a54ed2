/*
 * Defines the seven package types with their text names, a fixed parent relation between them, and
 * lookup of a type from its name; the top-level functions only delegate to the extensions and
 * carry JvmName names for Java callers.
 */
package com.valrefen.fcc.pal.parser

enum class PalType(val typeName: String) {
  FIRMWARE("firmware"),
  BASECONFIG("baseconfig"),
  CONFIG("config"),
  EMV("emv"),
  SECBIN("secbin"),
  FORMS("forms"),
  AD("ad");
}
@JvmName("isParentOfType")
fun isParentOf(parent: PalType, other: PalType): Boolean = parent.isParentOf(other)

fun PalType.isParentOf(other: PalType): Boolean {
  // The when has no else branch, so a new enum value will not compile until its parent rule is
  // added here.
  return when(this) {
    PalType.FIRMWARE -> other != PalType.FIRMWARE
    PalType.FORMS -> other == PalType.AD
    PalType.BASECONFIG -> other != PalType.FIRMWARE && other != PalType.BASECONFIG
    PalType.CONFIG,
    PalType.EMV,
    PalType.SECBIN,
    PalType.AD -> false
  }
}

@JvmName("parseTypeOf")
fun parseType(type: String?): PalType? = type?.parseType()

/**
 * Matching is exact and case-sensitive against typeName, so "Firmware" yields null just like
 * unknown text.
 */
fun String.parseType(): PalType? {
  return when (this) {
    PalType.FIRMWARE.typeName -> PalType.FIRMWARE
    PalType.BASECONFIG.typeName -> PalType.BASECONFIG
    PalType.CONFIG.typeName -> PalType.CONFIG
    PalType.EMV.typeName -> PalType.EMV
    PalType.SECBIN.typeName -> PalType.SECBIN
    PalType.FORMS.typeName -> PalType.FORMS
    PalType.AD.typeName -> PalType.AD
    else -> null
  }
}
