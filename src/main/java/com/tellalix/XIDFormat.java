/*
 * Maps three format names to constants, with no Empty value. parse("base64") gives Base64,
 * toString gives "Base64", and any other text throws IllegalArgumentException.
 */
package com.tellalix;

public enum XIDFormat {
    Ascii("Ascii"),
	AsciiHex("AsciiHex"),
	Base64("Base64");

	private final String m_code;
	protected static XIDFormat parse(String code) {
		for(XIDFormat value : values()) {
			if(code.equalsIgnoreCase(value.m_code))
				return value;
		}

		throw new IllegalArgumentException("Unknown code: " + code);
	}

	private XIDFormat(String code) {
		m_code = code;
	}

	public String toString() {
		return m_code;
	}
}
