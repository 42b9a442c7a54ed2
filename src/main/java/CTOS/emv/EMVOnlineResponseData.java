/*
 * Public fields with no defaults; CtEMV.txnCompletion reads action and authorizationCode from
 * them.
 */
package CTOS.emv;

/**
 * The host's answer handed to CtEMV.txnCompletion.
 */
public class EMVOnlineResponseData {
	public int version;
	public byte action;
	public byte[] authorizationCode;
	public byte[] issuerAuthenticationData;
	public int issuerAuthenticationDataLen;
	public byte[] issuerScript;
	public int issuerScriptLen;
}
