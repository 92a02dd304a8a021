/*
 * Bitmap helpers. One turns base64 into a file in the image storage folder. Others check whether a
 * file decodes as a picture, grab a video frame, encode a Bitmap as base64 PNG, or compress a
 * Bitmap to a path. Failures come back as null, false or an empty string rather than as
 * exceptions.
 */
package com.ixrilia.master.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.util.Base64;

import com.ixrilia.master.task.storage.StorageUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageUtils {
    /** Writes a data URL or bare base64 picture to a file in the image folder; its path, or null. */
    public static String base64ToFile(String base64) {
        if (base64 == null) {
            return null;
        }
        // Only a jpeg or jpg data-URL prefix gives ".jpg"; everything else, including bare base64,
        // is saved as ".png".
        String ext = base64.startsWith("data:image/jpeg") || base64.startsWith("data:image/jpg") ? ".jpg" : ".png";
        byte[] bytes;
        try {
            // With no comma, indexOf gives -1, so the whole string is decoded. For example,
            // "data:image/jpeg;base64,AAAA" decodes only "AAAA". Bad padding throws
            // IllegalArgumentException.
            bytes = Base64.decode(base64.substring(base64.indexOf(',') + 1), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
        String path = StorageUtil.getWritePath("share_" + System.currentTimeMillis() + ext);
        return FileUtils.writeFile(new ByteArrayInputStream(bytes), new File(path)) ? path : null;
    }

    /** True when the file decodes as a picture. */
    public static boolean isImage(String path) {
        if (path == null) {
            return false;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the header, so no pixel memory is allocated. A failed decode leaves outWidth
        // and outHeight at -1.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outWidth > 0 && options.outHeight > 0;
    }

    public static Bitmap getLocalVideoThumbnail(String videoPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            // setDataSource throws a RuntimeException for a bad path, which becomes null. release
            // runs in every case, and its own failures are ignored.
            return retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
            }
        }
    }

    public static String bitmapToBase64String(Bitmap bitmap) {
        if (bitmap == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // PNG is lossless, so the quality value has no effect. NO_WRAP keeps line breaks out of
        // the string.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public static boolean save(Bitmap bitmap, String path, Bitmap.CompressFormat format) {
        if (bitmap == null) {
            return false;
        }
        // The parent folder must already exist, or opening the stream fails and false is returned.
        // An existing file is overwritten.
        try (OutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(format, 100, out);
        } catch (IOException e) {
            return false;
        }
    }
}
