/*
 * Checked exception whose getMessage returns a fixed text set in its only constructor; no cause is
 * attached.
 */
package vmos.vitamojo.common.exceptions.printing;

public class SendDataToPrinterException  extends Exception {

    private final String message;

    public SendDataToPrinterException() {
        this.message = "Failed to start print sequence";
    }

    @Override
    public String getMessage(){
        return this.message;
    }
}
