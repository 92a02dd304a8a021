/*
 * Stand-in for the Luban image compressor (top.zibin.luban): JPEG copies in the cache folder,
 * scaled so that the longer side is at most 1280 pixels.
 */
package top.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Luban {
    private static final int MAX_SIDE = 1280;
    private final File mFolder;
    private List<String> mPaths = new ArrayList<>();

    private Luban(Context context) {
        mFolder = new File(context.getCacheDir(), "luban");
    }

    public static Luban with(Context context) {
        return new Luban(context);
    }

    public Luban load(List<String> paths) {
        mPaths = paths;
        return this;
    }

    /** The compressed copies, in the order of the paths; fails on a file that is no picture. */
    public List<File> get() throws IOException {
        if (!mFolder.isDirectory() && !mFolder.mkdirs()) {
            throw new IOException("can't make " + mFolder);
        }
        List<File> files = new ArrayList<>();
        for (String path : mPaths) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int side = Math.max(options.outWidth, options.outHeight);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while (side / options.inSampleSize > MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap == null) {
                throw new IOException("not a picture: " + path);
            }
            File file = new File(mFolder, System.nanoTime() + ".jpg");
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
            }
            files.add(file);
        }
        return files;
    }
}
