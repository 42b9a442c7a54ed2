/*
 * Maps status text codes, plus "-1" for Empty, to constants. parse ignores case, so "attempted"
 * gives Attempted; unknown text throws IllegalArgumentException, and toString returns the code so
 * parse(x.toString()) gives x back.
 */
package com.tellalix;

public enum ThreeDSecureTransactionStatus {
    Empty("-1"),
	Attempted("Attempted"),
	Failed("Failed"),
	None("None"),
	Successful("Successful"),
	Unknown("Unknown");

	private final String m_code;
	protected static ThreeDSecureTransactionStatus parse(String code) {
		for(ThreeDSecureTransactionStatus value : values()) {
			if(code.equalsIgnoreCase(value.m_code))
				return value;
		}

		throw new IllegalArgumentException("Unknown code: " + code);
	}

	private ThreeDSecureTransactionStatus(String code) {
		m_code = code;
	}

	public String toString() {
		return m_code;
	}
}
