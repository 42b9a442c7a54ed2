/*
 * Maps the text codes No, None, Unknown, Yes and "-1" (Empty) to constants. parse matches
 * case-insensitively, so "yes" gives Yes. Unmatched text throws IllegalArgumentException, null
 * throws NullPointerException, and toString returns the code.
 */
package com.tellalix;

public enum ThreeDSecureCardHolderEnrolled {
    Empty("-1"),
	No("No"),
	None("None"),
	Unknown("Unknown"),
	Yes("Yes");

	private final String m_code;
	protected static ThreeDSecureCardHolderEnrolled parse(String code) {
		for(ThreeDSecureCardHolderEnrolled value : values()) {
			if(code.equalsIgnoreCase(value.m_code))
				return value;
		}

		throw new IllegalArgumentException("Unknown code: " + code);
	}

	private ThreeDSecureCardHolderEnrolled(String code) {
		m_code = code;
	}

	public String toString() {
		return m_code;
	}
}
