/*
 * Maps the numeric text codes "0" to "4", plus "-1" for Empty, to referral results. parse compares
 * text rather than numbers, so "00" or " 1" throws IllegalArgumentException.
 */
package com.tellalix;

public enum VoiceReferralResult {
    Empty("-1"),
	Approved("0"),
	Declined("1"),
	ApprovedOffline("2"),
	DeclinedOffline("3"),
	Cancelled("4");

	private final String m_code;
	protected static VoiceReferralResult parse(String code) {
		for(VoiceReferralResult value : values()) {
			if(code.equalsIgnoreCase(value.m_code))
				return value;
		}

		throw new IllegalArgumentException("Unknown code: " + code);
	}

	private VoiceReferralResult(String code) {
		m_code = code;
	}

	public String toString() {
		return m_code;
	}
}
