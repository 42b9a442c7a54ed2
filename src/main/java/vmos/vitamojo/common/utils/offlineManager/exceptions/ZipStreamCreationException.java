/*
 * Checked exception that carries only a message and takes no cause.
 */
package vmos.vitamojo.common.utils.offlineManager.exceptions;

public class ZipStreamCreationException extends Exception {

    public ZipStreamCreationException(String message) {
        super(message);
    }
}
