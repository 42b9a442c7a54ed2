/*
 * Checked exception with no message or cause; callers must catch or declare it.
 */
package vmos.vitamojo.common.exceptions;

public class InvalidTimActionException extends Exception {
    public InvalidTimActionException() {
        super();
    }
}
