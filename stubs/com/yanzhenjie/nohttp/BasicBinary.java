/* Part of the HTTP client stand-in: a file part of a multipart request. */
package com.yanzhenjie.nohttp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class BasicBinary {
    private int mWhat;
    private OnUploadListener mUploadListener;

    public void setUploadListener(int what, OnUploadListener listener) {
        mWhat = what;
        mUploadListener = listener;
    }

    public abstract String getFileName();

    protected abstract long getLength();

    protected abstract InputStream open() throws IOException;

    /** Writes the content, telling the upload listener the percent written. */
    public void writeTo(OutputStream out) throws IOException {
        long length = Math.max(getLength(), 1), written = 0;
        try (InputStream in = open()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                written += n;
                if (mUploadListener != null) mUploadListener.onProgress(mWhat, (int) (written * 100 / length));
            }
        }
    }
}
