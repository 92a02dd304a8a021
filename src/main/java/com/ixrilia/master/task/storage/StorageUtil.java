package com.ixrilia.master.task.storage;

import android.os.Environment;

import com.ixrilia.master.util.FileUtils;
import com.ixrilia.master.util.UIUtil;

import java.io.File;
import java.util.Locale;

/** Folders of the app under external storage: <storage>/<package>/<kind>. */
public class StorageUtil {
    /** Where a file of this name is written: its kind's folder plus the name. */
    public static String getWritePath(String fileName) {
        return getFileDirectoryByDirType(fileName) + File.separator + fileName;
    }

    /** The folder for the file's kind (image, video, audio, apk or file), made when missing. */
    public static String getFileDirectoryByDirType(String fileName) {
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        String kind;
        if (ext.matches("png|jpe?g|gif|bmp|webp")) {
            kind = "image";
        } else if (ext.matches("mp4|3gp|avi|mkv|mov")) {
            kind = "video";
        } else if (ext.matches("mp3|amr|aac|m4a|wav")) {
            kind = "audio";
        } else if (ext.equals("apk")) {
            kind = "apk";
        } else {
            kind = "file";
        }
        String dir = Environment.getExternalStorageDirectory() + File.separator
                + UIUtil.getContext().getPackageName() + File.separator + kind;
        FileUtils.createOrExistsDir(dir);
        return dir;
    }
}
