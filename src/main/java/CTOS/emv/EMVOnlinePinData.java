package CTOS.emv;

/**
 * An online PIN block handed to the kernel.
 */
public class EMVOnlinePinData {
	public int version;
	public byte[] pin;
	public int pinLen;
	public boolean isOnlinePinRquired;
}
