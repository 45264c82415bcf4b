package com.melvotor.soundrecorder.util;

import java.io.File;

/**
 * Names of recordings: the last path segment keeps its extension, and the shown name drops it.
 */
public class FileNameUtils {

    // "/x/memo.m4a" gives "memo.m4a"
    public static String getFileName(String path) {
        return (path == null) ? "" : new File(path).getName();
    }

    // "memo.m4a" gives "memo"; a name without a dot is returned as it is
    public static String removeExtension(String fileName) {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        return (dot > 0) ? fileName.substring(0, dot) : fileName;
    }
}
