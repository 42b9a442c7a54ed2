/*
 * Lists the CardStor operations and converts them to and from the lowercase words used in the XML.
 */
package com.valrefen.network.cardstor.models;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

public enum CardStorOperation {

    CREATE,
    UPDATE,
    REFRESH,
    DELETE,
    REPLACE;

    public static class CardStorOperationConverter implements Converter<CardStorOperation> {

        @Override
        public CardStorOperation read(final InputNode node) throws Exception {
            // Only exact lowercase text matches: "refresh" gives REFRESH, while "Refresh" or an
            // unknown word falls through to return null. A null node value throws
            // NullPointerException at the switch.
            switch (node.getValue()) {
                case "create":
                    return CardStorOperation.CREATE;
                case "update":
                    return CardStorOperation.UPDATE;
                case "refresh":
                    return CardStorOperation.REFRESH;
                case "delete":
                    return CardStorOperation.DELETE;
                case "replace":
                    return CardStorOperation.REPLACE;
            }
            return null;
        }

        @Override
        public void write(final OutputNode node, final CardStorOperation operation) throws Exception {
            // REPLACE is written as "replace", so write and read round-trip for all five
            // constants.
            node.setValue(operation.name().toLowerCase());
        }
    }
}
