/*
 * Measures a folder tree's total size as readable text and empties the app's internal and external
 * cache folders.
 */
package com.ixrilia.master.util;

import android.content.Context;

import java.io.File;
import java.util.Locale;

public class CleanCacheUtil {
    /** The folder's size in readable units, e.g. "0B", "12.50KB", "3.20MB". */
    public static String getCacheSize(File dir) throws Exception {
        double size = folderSize(dir);
        String[] units = {"B", "KB", "MB", "GB"};
        int unit = 0;
        // For example, 1536 bytes becomes 1.5 with unit index 1, giving "1.50KB". Below 1024 the
        // value stays in whole bytes, and the unit never goes past GB.
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return unit == 0 ? (long) size + "B" : String.format(Locale.US, "%.2f%s", size, units[unit]);
    }

    private static long folderSize(File file) {
        File[] children = file.listFiles();
        // listFiles returns null for a plain file and for a missing or unreadable folder. A file
        // counts its length and anything else counts 0.
        if (children == null) {
            return file.isFile() ? file.length() : 0;
        }
        long size = 0;
        for (File child : children) {
            size += folderSize(child);
        }
        return size;
    }

    /** Empties the app's internal and external cache folders. */
    public static void cleanFiles(Context context) {
        FileUtils.deleteFilesInDir(context.getCacheDir().getPath());
        File external = context.getExternalCacheDir();
        // The external cache folder is null when shared storage is unavailable.
        if (external != null) {
            FileUtils.deleteFilesInDir(external.getPath());
        }
    }
}
