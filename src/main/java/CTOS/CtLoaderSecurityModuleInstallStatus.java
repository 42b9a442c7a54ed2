package CTOS;

/**
 * Security module part of an install status: transfer sizes, total and CAP progress, and the MCI and
 * CAP being installed.
 */
public class CtLoaderSecurityModuleInstallStatus {
    public int transferTotalSize = 0;
    public int transferredSize = 0;
    public int totalProgress = 0;
    public int CAPProgress = 0;
    public String curMCI = "";
    public String curCAP = "";
}
