/*
 * Checked exception that carries only a message and takes no cause.
 */
package vmos.vitamojo.common.utils.offlineManager.exceptions;

public class UnparsableResponseException extends Exception {

    public UnparsableResponseException(String message) {
        super(message);
    }
}
