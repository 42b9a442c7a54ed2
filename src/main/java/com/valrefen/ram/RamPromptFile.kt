package com.valrefen.ram

/**
 * The prompts of one language file on the device (/HOST/PROMPT.<language>); forms refer to them by index.
 */
class RamPromptFile(val name: String, val prompts: List<String>)
