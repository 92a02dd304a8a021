/*
 * Part of the HTTP client helper stand-in (com.lishide.nohttputils): runs requests and downloads
 * on worker threads and answers on the main thread. It shows no loading dialog and cancels nothing,
 * so isLoading and canCancel are not used.
 */
package com.lishide.nohttputils.nohttp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yanzhenjie.nohttp.download.DownloadListener;
import com.yanzhenjie.nohttp.download.DownloadRequest;
import com.yanzhenjie.nohttp.rest.Request;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CallServer {
    private static final CallServer sInstance = new CallServer();
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static CallServer getInstance() {
        return sInstance;
    }

    public static CallServer getDownloadInstance() {
        return sInstance;
    }

    public <T> void add(Context context, final int what, final Request<T> request, final HttpListener<T> callback, boolean canCancel, boolean isLoading) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Runnable answer;
                try {
                    final T response = request.execute();
                    answer = new Runnable() {
                        @Override
                        public void run() {
                            callback.onSucceed(what, response);
                            callback.onFinished(what, String.valueOf(response));
                        }
                    };
                } catch (final Exception e) {
                    answer = new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailed(what, String.valueOf(e.getMessage()));
                        }
                    };
                }
                mMainHandler.post(answer);
            }
        });
    }

    /**
     * Runs the download as a plain request on the shared pool, so the listener hears only finish
     * or error, while NoHttp's download listener also has start, progress and cancel callbacks.
     */
    public void add(int what, DownloadRequest request, final DownloadListener listener) {
        add(null, what, request, new HttpListener<String>() {
            @Override
            protected void onSucceed(int what, String path) {
                listener.onFinish(what, path);
            }

            @Override
            protected void onFailed(int what, String message) {
                listener.onDownloadError(what, new IOException(message));
            }
        }, false, false);
    }
}
