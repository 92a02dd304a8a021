/* Part of the HTTP client stand-in: a GET whose answer is written to folder/fileName. */
package com.yanzhenjie.nohttp.download;

import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class DownloadRequest extends Request<String> {
    private final File mFile;
    private final boolean mRange;
    private final boolean mDeleteOld;

    public DownloadRequest(String url, String folder, String fileName, boolean isRange, boolean isDeleteOld) {
        super(url, RequestMethod.GET);
        mFile = new File(folder, fileName);
        mRange = isRange;
        mDeleteOld = isDeleteOld;
    }

    @Override
    public String parseResponse(byte[] body) {
        return mFile.getPath();
    }

    /** Downloads to the file (going on from its end when ranged) and gives its path. */
    @Override
    public String execute() throws IOException {
        if (mDeleteOld && !mRange) {
            mFile.delete();
        }
        File folder = mFile.getParentFile();
        if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("can't make " + folder);
        }
        Map<String, String> headers = new HashMap<>();
        long start = mRange && mFile.exists() ? mFile.length() : 0;
        if (start > 0) {
            headers.put("Range", "bytes=" + start + "-");
        }
        HttpURLConnection connection = connect(headers);
        boolean append = start > 0 && connection.getResponseCode() == 206;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(mFile, append)) {
            copy(in, out);
        } finally {
            connection.disconnect();
        }
        return mFile.getPath();
    }
}
