package com.valrefen.poilib.chip;

import org.simpleframework.xml.Root;

/**
 * The UK contactless EMV configuration file.
 */
@Root(name = "emvUkClessData", strict = false)
public class EmvUkClessData extends EmvConfigTables {
}
