/* Part of the HTTP client stand-in: the end of a download. */
package com.yanzhenjie.nohttp.download;

public interface DownloadListener {
    void onFinish(int what, String filePath);

    void onDownloadError(int what, Exception e);
}
