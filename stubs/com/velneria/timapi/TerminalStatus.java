// Stand-in for the TIM terminal API (not served by any registry): a plain terminal that lets the app run.
package com.velneria.timapi;

import com.velneria.timapi.constants.ConnectionStatus;
import com.velneria.timapi.constants.ManagementStatus;

import java.util.List;

public class TerminalStatus {
    private final ConnectionStatus connectionStatus;
    private final ManagementStatus managementStatus;
    private final List<String> displayContent;

    TerminalStatus(ConnectionStatus connectionStatus, ManagementStatus managementStatus, List<String> displayContent) {
        this.connectionStatus = connectionStatus;
        this.managementStatus = managementStatus;
        this.displayContent = displayContent;
    }

    public ConnectionStatus getConnectionStatus() { return connectionStatus; }
    public ManagementStatus getManagementStatus() { return managementStatus; }
    public List<String> getDisplayContent() { return displayContent; }
}
