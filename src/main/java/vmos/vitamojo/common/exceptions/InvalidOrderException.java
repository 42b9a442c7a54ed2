/*
 * Checked exception with no message or cause; callers must catch or declare it.
 */
package vmos.vitamojo.common.exceptions;

public class InvalidOrderException extends Exception {

    public InvalidOrderException() {
        super();
    }

}
