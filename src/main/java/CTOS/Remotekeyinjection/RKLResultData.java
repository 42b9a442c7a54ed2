package CTOS.Remotekeyinjection;

/**
 * One key loaded by remote key injection, as CtRKL.GetLoadingData reports it: key set, key index,
 * key name and owner name.
 */
public class RKLResultData {
	public int KeySet;
	public int KeyIndex;
	public String KeyName = "";
	public String OwnerName = "";
}
