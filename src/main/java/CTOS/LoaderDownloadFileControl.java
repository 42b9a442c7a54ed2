package CTOS;

/**
 * The files a CtLoader download has reported so far: their count and their paths, each followed by
 * a space.
 */
class LoaderDownloadFileControl {
    int currentDownloadFileNum = 0;
    StringBuilder currentDownloadFilePath = new StringBuilder();
}
