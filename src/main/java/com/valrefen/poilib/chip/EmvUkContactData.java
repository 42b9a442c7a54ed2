package com.valrefen.poilib.chip;

import org.simpleframework.xml.Root;

/**
 * The UK contact EMV configuration file.
 */
@Root(name = "emvUkContactData", strict = false)
public class EmvUkContactData extends EmvConfigTables {
}
