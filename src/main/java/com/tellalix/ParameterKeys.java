/*
 * String constants used as keys, grouped as capability flags, card types, payment methods and
 * value-added services. Each constant's value is its own name written in upper snake case, e.g.
 * ThreeDSecureVersion1 is "THREE_D_SECURE_VERSION_1", and no two values in the class are equal.
 * The class holds no state or behaviour.
 */
package com.tellalix;

public class ParameterKeys
{
	/**
	 * These keys are static final and initialised with literals, so they are compile-time
	 * constants that can serve as switch case labels; this is unlike the reassignable
	 * merchant-defined field keys.
	 */
	public static final String MobilePos = "MOBILE_POS";
	public static final String AttendedType = "ATTENDED_TYPE";
	public static final String DeviceType = "DEVICE_TYPE";
	public static final String Cdcvm = "CDCVM";
	public static final String CatLevelSelfService = "CAT_LEVEL_SELF_SERVICE";
	public static final String CatLevelAutomatedDispensingMachine = "CAT_LEVEL_AUTOMATED_DISPENSING_MACHINE";
	public static final String CardCapture = "CARD_CAPTURE";
	public static final String PartialAuth = "PARTIAL_AUTH";
	public static final String MultiCurrency = "MULTI_CURRENCY";
	public static final String OnlinePin = "ONLINE_PIN";
	public static final String OfflinePin = "OFFLINE_PIN";
	public static final String PinRetry = "PIN_RETRY";
	public static final String PinBypass = "PIN_BYPASS";
	public static final String ThreeDSecureVersion1 = "THREE_D_SECURE_VERSION_1";
	public static final String ThreeDSecureVersion2 = "THREE_D_SECURE_VERSION_2";
	public static final String DigitalSignature = "DIGITAL_SIGNATURE";
	public static final String Receipt = "RECEIPT";
	public static final String Premises = "PREMISES";
	public static final String FallForward = "FALL_FORWARD";
	public static final String FallBack = "FALL_BACK";
	public static final String VoiceReferral = "VOICE_REFERRAL";
	public static final String PartialReversal = "PARTIAL_REVERSAL";
	public static final String Printer = "PRINTER";
	public static final String Screen = "SCREEN";
    public static final String SingleTap = "SINGLE_TAP";
    public static final String OnDeviceTipping = "ON_DEVICE_TIPPING";
    public static final String EndOfDayTipping = "END_OF_DAY_TIPPING";
	
	// Card Types
	//
	public static final String Visa = "VISA";
	/**
	 * Card-type keys live in the same flat string space as the capability keys above, so each new
	 * key needs a value distinct from all others here.
	 */
	public static final String Mastercard = "MASTERCARD";
	public static final String Amex = "AMEX";

	// Payment Methods
	//
	public static final String Magstripe = "MAGSTRIPE";
	/**
	 * ContactEMV and ContactlessEMV differ only by "LESS", so look-ups need the full exact string.
	 */
	public static final String ContactEMV = "CONTACT_EMV";
	public static final String ContactlessEMV = "CONTACTLESS_EMV";
	public static final String Keyed = "KEYED";
	public static final String EcomUrl = "ECOM_URL";
	
	// Value Added Services
	//
	public static final String Avs = "AVS";
	public static final String Csc = "CSC";
	public static final String Dcc = "DCC";
}
