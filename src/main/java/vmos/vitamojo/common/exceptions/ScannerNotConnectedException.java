/*
 * Checked exception with no message or cause; callers must catch or declare it.
 */
package vmos.vitamojo.common.exceptions;

public class ScannerNotConnectedException extends Exception {

    public ScannerNotConnectedException() {
        super();
    }

}
