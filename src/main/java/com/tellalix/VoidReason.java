/*
 * Maps two-digit text codes to void reasons. Because text is compared, "03" gives VendFailure
 * while "3" throws IllegalArgumentException; declaration order differs from code order, but parse
 * searches every value.
 */
package com.tellalix;

public enum VoidReason {
    Empty("-1"),
	CommunicationFailure("05"),
	PrintFailure("02"),
	ResetOrPowerFailure("04"),
	TransactionFailure("01"),
	VendFailure("03");

	private final String m_code;
	protected static VoidReason parse(String code) {
		for(VoidReason value : values()) {
			if(code.equalsIgnoreCase(value.m_code))
				return value;
		}

		throw new IllegalArgumentException("Unknown code: " + code);
	}

	private VoidReason(String code) {
		m_code = code;
	}

	public String toString() {
		return m_code;
	}
}
