package CTOS;

/**
 * Carries the status code of a failed CtSystem call.
 */
public class CtSystemException extends Exception {
	private int istatus;

	public CtSystemException(int iRet) {
		super("CtSystem status " + iRet);
		istatus = iRet;
	}

	public int getError() {
		return istatus;
	}
}
