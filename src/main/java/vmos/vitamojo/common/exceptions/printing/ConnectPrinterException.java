/*
 * Checked exception whose getMessage returns a fixed text set in its only constructor; no cause is
 * attached.
 */
package vmos.vitamojo.common.exceptions.printing;

public class ConnectPrinterException extends Exception {
    private final String message;

    public ConnectPrinterException(){
        this.message = "Failed to connect to printer";
    }

    @Override
    public String getMessage(){
        return this.message;
    }
}
