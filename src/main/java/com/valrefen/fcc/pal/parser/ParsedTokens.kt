package com.valrefen.fcc.pal.parser

import com.valrefen.fcc.pal.engine.PalCommandOptionArgument

/**
 * A command line split into its arguments (the command name first) and its options.
 */
class ParsedTokens(parameters: List<String>, val options: HashMap<PalCommandOptionArgument, String>) {
    val arguments: List<String> = parameters
}
