/*
 * Maps charset names to constants. The constants use underscores because hyphens are not valid in
 * Java identifiers, so parse("utf-8") gives UTF_8 and toString returns "UTF-8".
 */
package com.tellalix;

public enum XMLEncoding {
    US_ASCII("US-ASCII"),
	UTF_16("UTF-16"),
	UTF_8("UTF-8");

	private final String m_code;
	protected static XMLEncoding parse(String code) {
		for(XMLEncoding value : values()) {
			if(code.equalsIgnoreCase(value.m_code))
				return value;
		}

		throw new IllegalArgumentException("Unknown code: " + code);
	}

	private XMLEncoding(String code) {
		m_code = code;
	}

	public String toString() {
		return m_code;
	}
}
