/*
 * Small file helpers built on java.io.File. They report failure through false or null return
 * values instead of exceptions. writeFile does the stream copying that copyFile uses, and
 * createOrExistsDir prepares the folders that writeFile writes into.
 */
package com.ixrilia.master.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileUtils {
    public static boolean createOrExistsDir(String dirPath) {
        File dir = new File(dirPath);
        // Returns false when a plain file already sits at the path, because that blocks making the
        // folder.
        return dir.exists() ? dir.isDirectory() : dir.mkdirs();
    }

    public static boolean deleteFilesInDir(String dirPath) {
        File[] files = new File(dirPath).listFiles();
        if (files == null) {
            return false;
        }
        for (File file : files) {
            // A subfolder is emptied recursively and then deleted. The method stops at the first
            // failure, and anything already deleted stays deleted. The folder given as the
            // argument is kept.
            if (file.isDirectory() ? !deleteFilesInDir(file.getPath()) || !file.delete() : !file.delete()) {
                return false;
            }
        }
        return true;
    }

    public static boolean copyFile(String srcPath, String destPath) {
        try (InputStream in = new FileInputStream(srcPath)) {
            // The source stream is closed here; writeFile leaves closing to the caller.
            return writeFile(in, new File(destPath));
        } catch (IOException e) {
            return false;
        }
    }

    /** Writes the stream to the file, making its folder first. */
    public static boolean writeFile(InputStream in, File dest) {
        File parent = dest.getParentFile();
        if (parent != null && !createOrExistsDir(parent.getPath())) {
            return false;
        }
        // FileOutputStream truncates an existing file. The input is copied in 8 KB chunks until
        // read returns -1.
        try (OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static List<File> listFilesInDir(String dirPath) {
        File[] files = new File(dirPath).listFiles();
        // Returns null for a missing path or a non-folder, and otherwise a mutable copy of the
        // listing.
        return files == null ? null : new ArrayList<>(Arrays.asList(files));
    }

    public static boolean isFile(File file) {
        return file != null && file.isFile();
    }

    public static boolean deleteFile(String path) {
        return deleteFile(new File(path));
    }

    public static boolean deleteFile(File file) {
        // Returns true when nothing exists at the path, false when the path is a folder, and false
        // when given null.
        return file != null && (!file.exists() || file.isFile() && file.delete());
    }

    public static String getFileName(String path) {
        // With no separator, lastIndexOf gives -1, so the whole path is returned.
        return path.substring(path.lastIndexOf(File.separatorChar) + 1);
    }
}
