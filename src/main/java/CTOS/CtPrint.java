package CTOS;

import ctos.device.TerminalPrinter;

/**
 * The <code>CtPrint</code> class is the thermal printer of the CTOS device: a page is set up, text
 * is drawn on it and the page is printed.
 */
public class CtPrint {
	private final TerminalPrinter printer = TerminalPrinter.get();
	private final StringBuilder page = new StringBuilder();
	private int heatLevel = 0;

	public void setHeatLevel(int level) {
		heatLevel = level;
	}

	/** 0: ready; 1: head overheated; 3: out of paper. */
	public int status() {
		return printer.status();
	}

	public void initPage(int height) {
		page.setLength(0);
	}

	public void drawText(int x, int y, String text, int fontSize) {
		drawText(x, y, text, fontSize, null);
	}

	public void drawText(int x, int y, String text, int fontSize, String fontName) {
		if (page.length() > 0) {
			page.append('\n');
		}
		page.append(text);
	}

	public int printPage() {
		return printer.print(page.toString());
	}
}
