/*
 * String constants for parameter values. "true" and "false" match what String.valueOf gives for
 * Boolean values, and the remaining constants are paired options for attended type, device type
 * and premises. The values are mixed-case words and compare case-sensitively.
 */
package com.tellalix;

public class ParameterValues
{
	public static final String True = "true";
	public static final String False = "false";
	public static final String AttendedTypeAttended = "Attended";
	public static final String AttendedTypeUnattended = "Unattended";
	public static final String DeviceTypeConsumer = "Consumer";
	public static final String DeviceTypeMerchant = "Merchant";
	public static final String PremisesTypeOnPremises = "OnPremises";
	public static final String PremisesTypeOffPremises = "OffPremises";
}
