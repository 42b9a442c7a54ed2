package com.tellalix.chipdnamobile;

/**
 * Small helpers shared by the SDK's classes.
 */
class ChipDnaMobileUtils {

    /**
     * Puts extension before the file name's last one: ("a.log", "archived") gives
     * "a.archived.log"; a name without one gets it at the end.
     */
    static String insertExtension(String fileName, String extension) {
        int dot = fileName.lastIndexOf('.');
        if (dot < 0) {
            return fileName + "." + extension;
        }
        return fileName.substring(0, dot) + "." + extension + fileName.substring(dot);
    }
}
