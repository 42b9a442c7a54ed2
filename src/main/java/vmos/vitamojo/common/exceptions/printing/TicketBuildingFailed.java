/*
 * Checked exception whose getMessage returns a fixed text set in its only constructor; no cause is
 * attached.
 */
package vmos.vitamojo.common.exceptions.printing;

public class TicketBuildingFailed extends Exception {
    private final String message;

    public TicketBuildingFailed() {
        this.message = "Failed to build the ticket data";
    }

    @Override
    public String getMessage() {
        return this.message;
    }
}
