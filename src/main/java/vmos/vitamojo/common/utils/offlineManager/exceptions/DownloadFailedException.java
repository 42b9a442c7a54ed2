/*
 * Checked exception that carries only a message and takes no cause.
 */
package vmos.vitamojo.common.utils.offlineManager.exceptions;

public class DownloadFailedException extends Exception {

    public DownloadFailedException(String message) {
        super(message);
    }
}
