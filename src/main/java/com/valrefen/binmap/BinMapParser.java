package com.valrefen.binmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a BIN map file: one mapping a line, "prefix,cardType,issuerName", e.g.
 * "4,cc,Visa" (CardHelper knows the card types "gc", gift, and "ebt"). Blank lines and lines
 * starting with '#' are skipped.
 */
public final class BinMapParser {

    private BinMapParser() { }

    /**
     * @throws IllegalArgumentException on a line that is no mapping (not three fields, or a
     *                                  prefix that is not all digits)
     */
    public static BinMap parse(final String text) {
        final List<BinMapping> mappings = new ArrayList<>();
        final String[] lines = text.split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            final String line = lines[i].trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            final String[] fields = line.split(",", -1);
            if (fields.length != 3 || !fields[0].trim().matches("[0-9]+")) {
                throw new IllegalArgumentException("Invalid BIN map line " + (i + 1) + ": " + line);
            }
            mappings.add(new BinMapping(fields[0].trim(), fields[1].trim(), fields[2].trim()));
        }
        return new BinMap(mappings);
    }
}
