/*
 * Checked exception that carries only a message and takes no cause.
 */
package vmos.vitamojo.common.utils.offlineManager.exceptions;

public class UpdatingRepositoryException extends Exception{

    public UpdatingRepositoryException(String message) {
        super(message);
    }
}
