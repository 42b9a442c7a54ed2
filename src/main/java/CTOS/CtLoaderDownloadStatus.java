package CTOS;

/**
 * One download status reply of the loader daemon: running flag, speed, progress, time, information
 * text, file count and the paths of the files downloaded so far.
 */
public class CtLoaderDownloadStatus {
    public int downloadIsRunning = 0;
    public String downloadSpeed = "";
    public String downloadProgress = "";
    public String downloadTime = "";
    public String downloadInf = "";
    public int downloadFileNum = 0;
    public String[] downloadFilePath = null;
}
