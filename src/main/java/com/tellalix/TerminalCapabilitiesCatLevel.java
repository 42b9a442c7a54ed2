package com.tellalix;

import java.util.HashMap;

/**
 * The cardholder-activated terminal (CAT level) section of TerminalCapabilities, by CAT kind.
 */
class TerminalCapabilitiesCatLevel {
    HashMap<String, String> catLevelMap = new HashMap<>();
}
