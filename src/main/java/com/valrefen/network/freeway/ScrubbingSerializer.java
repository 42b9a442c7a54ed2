package com.valrefen.network.freeway;

import org.simpleframework.xml.stream.Format;

/**
 * Writes requests and responses for the logs, with secrets masked.
 */
public final class ScrubbingSerializer extends BaseXmlSerializer {
    private static final ScrubbingSerializer INSTANCE = new ScrubbingSerializer();

    private ScrubbingSerializer() {
        super(new Format(2), true);
    }

    public static ScrubbingSerializer getInstance() {
        return INSTANCE;
    }
}
