package com.tellalix.chipdnamobile;

import java.io.File;
import java.util.ArrayList;

/**
 * The SDK's log files: the file being written, the ones kept, and the archived ones.
 */
interface LogFileManager2 {
    ArrayList<String> listLogFiles();

    String currentLogFile();

    String oldestLogFile();

    ArrayList<File> listArchivedFiles();

    File getLogDirectory();
}
