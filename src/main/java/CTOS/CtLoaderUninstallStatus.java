package CTOS;

/**
 * State of an uninstall through CtLoader: running flag, information text and result.
 */
public class CtLoaderUninstallStatus {
    public int uninstallIsRunning = 0;
    public String uninstallInf = "";
    public int uninstallRet = 0;
}
