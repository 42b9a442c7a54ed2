package CTOS;

/**
 * One status reply of the loader daemon while it sends the install log to the COM port: running
 * flag, stage, type, total and transferred size, information text and result.
 */
public class CtLoaderSendInstallLogToComStatus {
    public int sendLogRunning = 0;
    public String sendLogStage = "";
    public String sendLogType = "";
    public int logTotalSize = 0;
    public int logTransferredSize = 0;
    public String sendLogInf = "";
    public int sendLogRet = 0;
}
