/*
 * Maps result text codes to constants. parse compares whole strings ignoring case, so "notmatched"
 * gives NotMatched but "Partial" throws IllegalArgumentException instead of matching PartialMatch;
 * "-1" gives Empty.
 */
package com.tellalix;

public enum VerificationResult {
    Empty("-1"),
	Matched("Matched"),
	NotChecked("NotChecked"),
	NotMatched("NotMatched"),
	NotSupplied("NotSupplied"),
	PartialMatch("PartialMatch");

	private final String m_code;
	protected static VerificationResult parse(String code) {
		for(VerificationResult value : values()) {
			if(code.equalsIgnoreCase(value.m_code))
				return value;
		}

		throw new IllegalArgumentException("Unknown code: " + code);
	}

	private VerificationResult(String code) {
		m_code = code;
	}

	public String toString() {
		return m_code;
	}
}
