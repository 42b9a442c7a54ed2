package com.cybetra.homesdk.systemManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads CSV rows from a stream, one list of fields a row. A field in double quotes may hold the
 * separator, and "" inside it stands for one quote. With skipBlankLines, empty lines are no rows.
 */
public class CSVReader {
    private final BufferedReader reader;
    private final char separator;
    private final boolean skipBlankLines;
    private List<String> nextRow;

    public CSVReader(boolean skipBlankLines, char separator, InputStream inputStream) throws IOException {
        this.reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        this.separator = separator;
        this.skipBlankLines = skipBlankLines;
        nextRow = readRow();
    }

    public boolean hasNext() {
        return nextRow != null;
    }

    /**
     * The next row, as a list the caller may change.
     */
    public List<String> next() throws IOException {
        List<String> row = nextRow;
        nextRow = readRow();
        return row;
    }

    private List<String> readRow() throws IOException {
        String line = reader.readLine();
        while (line != null && skipBlankLines && line.trim().isEmpty()) {
            line = reader.readLine();
        }
        if (line == null) {
            reader.close();
            return null;
        }
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        while (true) {
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                if (quoted) {
                    if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                        field.append('"');
                        i++;
                    } else if (c == '"') {
                        quoted = false;
                    } else {
                        field.append(c);
                    }
                } else if (c == '"') {
                    quoted = true;
                } else if (c == separator) {
                    fields.add(field.toString());
                    field.setLength(0);
                } else {
                    field.append(c);
                }
            }
            // A quoted field that runs past the end of the line goes on with the next line.
            String more = quoted ? reader.readLine() : null;
            if (more == null) {
                break;
            }
            field.append('\n');
            line = more;
        }
        fields.add(field.toString());
        return fields;
    }
}
