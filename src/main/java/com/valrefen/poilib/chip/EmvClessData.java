package com.valrefen.poilib.chip;

import org.simpleframework.xml.Root;

import java.util.List;
import java.util.Map;

/**
 * The contactless EMV configuration file.
 */
@Root(name = "emvClessData", strict = false)
public class EmvClessData extends EmvConfigTables {

    /**
     * @param configs  configuration values by tag id
     * @param tagPairs which configuration tag goes out under which tag id
     * @return the hex TLV of each pair whose configuration tag has a value, in pair order
     */
    public String getTagLengthValueString(final Map<Long, String> configs, final List<Pair> tagPairs) {
        final StringBuilder builder = new StringBuilder();
        for (Pair pair : tagPairs) {
            final String value = configs.get(pair.getConfigTag());
            if (value != null) {
                builder.append(EmvConfigHelper.formTagLengthValueString(pair.getOutputTag(), value));
            }
        }
        return builder.toString();
    }
}
