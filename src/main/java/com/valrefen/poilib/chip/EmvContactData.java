package com.valrefen.poilib.chip;

import org.simpleframework.xml.Root;

/**
 * The contact EMV configuration file.
 */
@Root(name = "emvContactData", strict = false)
public class EmvContactData extends EmvConfigTables {
}
