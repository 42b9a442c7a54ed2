// Stand-in for the TIM terminal API (not served by any registry): a plain terminal that lets the app run.
package com.velneria.timapi;

import com.velneria.timapi.constants.ConnectionMode;

public class TerminalSettings {
    private String integratorId;
    private String terminalId;
    private String connectionIPString;
    private ConnectionMode connectionMode;
    private boolean autoCommit;
    private boolean fetchBrands;
    private boolean partialApproval;
    private boolean tipAllowed;
    private boolean enableKeepAlive;
    private String logDir;
    private int logRetainFileCount;
    private int logFileCountPerArchive;
    private int logRetainArchiveCount;

    public void setIntegratorId(String integratorId) { this.integratorId = integratorId; }
    public void setTerminalId(String terminalId) { this.terminalId = terminalId; }
    public void setConnectionIPString(String connectionIPString) { this.connectionIPString = connectionIPString; }
    public String getConnectionIPString() { return connectionIPString; }
    public void setConnectionMode(ConnectionMode connectionMode) { this.connectionMode = connectionMode; }
    public void setAutoCommit(boolean autoCommit) { this.autoCommit = autoCommit; }
    public void setFetchBrands(boolean fetchBrands) { this.fetchBrands = fetchBrands; }
    public void setPartialApproval(boolean partialApproval) { this.partialApproval = partialApproval; }
    public void setTipAllowed(boolean tipAllowed) { this.tipAllowed = tipAllowed; }
    public void setEnableKeepAlive(boolean enableKeepAlive) { this.enableKeepAlive = enableKeepAlive; }
    public void setLogDir(String logDir) { this.logDir = logDir; }
    public void setLogRetainFileCount(int count) { this.logRetainFileCount = count; }
    public void setLogFileCountPerArchive(int count) { this.logFileCountPerArchive = count; }
    public void setLogRetainArchiveCount(int count) { this.logRetainArchiveCount = count; }
}
