package CTOS;

/**
 * One install status reply of the loader daemon: running flag, stage, CAP type, information text
 * and result.
 */
public class CtLoaderInstallStatus {
    public int installIsRunning = 0;
    public String installStage = "";
    public String installCAPType = "";
    public String installInf = "";
    public int installRet = 0;
}
