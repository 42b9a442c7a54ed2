package CTOS.emv;

/**
 * The application list shown for selection; the event sets the chosen index.
 */
public class EMVAppListExData {
	public int version;
	public int appSelectedIndex;
}
