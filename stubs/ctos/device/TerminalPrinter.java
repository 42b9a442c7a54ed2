/*
 * Stand-in for the Castles terminal's thermal printer, the device under CTOS.CtPrint: it keeps the
 * pages it is given as text and reports the status a test sets (0 ready, 3 out of paper).
 */
package ctos.device;

import java.util.ArrayList;
import java.util.List;

public class TerminalPrinter {
    private static final TerminalPrinter INSTANCE = new TerminalPrinter();

    public static TerminalPrinter get() {
        return INSTANCE;
    }

    private final List<String> pages = new ArrayList<>();
    private int status = 0;

    public synchronized int status() {
        return status;
    }

    public synchronized void setStatus(int status) {
        this.status = status;
    }

    public synchronized int print(String page) {
        if (status != 0) {
            return status;
        }
        pages.add(page);
        return 0;
    }

    public synchronized List<String> pages() {
        return new ArrayList<>(pages);
    }
}
