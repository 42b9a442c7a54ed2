/*
 * Holds one operator's four text fields, each with a plain getter and setter that neither checks
 * nor converts its value.
 */
package CTOS;

/**
 * A mobile network operator found by CtSettings.getAvailableNetworkList: long and short name,
 * numeric id (MCC+MNC) and state.
 */
public class OperationInfo {
	/**
	 * All four fields start as empty strings, so a getter returns "" rather than null unless a
	 * setter stored null.
	 */
	private String operatorAlphaLong = "";
	private String operatorAlphaShort = "";
	private String operatorNumeric = "";
	private String state = "";

	public String getOperatorAlphaLong() {
		return operatorAlphaLong;
	}

	public void setOperatorAlphaLong(String operatorAlphaLong) {
		this.operatorAlphaLong = operatorAlphaLong;
	}

	public String getOperatorAlphaShort() {
		return operatorAlphaShort;
	}

	public void setOperatorAlphaShort(String operatorAlphaShort) {
		this.operatorAlphaShort = operatorAlphaShort;
	}

	public String getOperatorNumeric() {
		return operatorNumeric;
	}

	public void setOperatorNumeric(String operatorNumeric) {
		this.operatorNumeric = operatorNumeric;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}
}
