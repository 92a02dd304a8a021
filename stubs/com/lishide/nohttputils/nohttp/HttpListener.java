/* Part of the HTTP client helper stand-in (com.lishide.nohttputils): a request's answer, on the main thread. */
package com.lishide.nohttputils.nohttp;

public abstract class HttpListener<T> {
    protected abstract void onSucceed(int what, T response);

    protected abstract void onFailed(int what, String message);

    /** After a success: the answer's text, or the downloaded file's path. */
    protected void onFinished(int what, String data) {
    }
}
