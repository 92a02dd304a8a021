/* Part of the HTTP client helper stand-in: a download's end told to an HttpListener. */
package com.lishide.nohttputils.nohttp;

import android.content.Context;

import com.yanzhenjie.nohttp.download.DownloadListener;
import com.yanzhenjie.nohttp.download.DownloadRequest;

public class NoHttpDownloadListener implements DownloadListener {
    private final HttpListener<String> mCallback;

    @SuppressWarnings("unchecked")
    public NoHttpDownloadListener(Context context, boolean canCancel, boolean isLoading, DownloadRequest request, HttpListener callback) {
        mCallback = callback;
    }

    @Override
    public void onFinish(int what, String filePath) {
        mCallback.onSucceed(what, filePath);
        mCallback.onFinished(what, filePath);
    }

    @Override
    public void onDownloadError(int what, Exception e) {
        mCallback.onFailed(what, String.valueOf(e.getMessage()));
    }
}
