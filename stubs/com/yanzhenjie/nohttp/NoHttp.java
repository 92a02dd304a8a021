/* Part of the HTTP client stand-in: makes download requests. */
package com.yanzhenjie.nohttp;

import com.yanzhenjie.nohttp.download.DownloadRequest;

public class NoHttp {
    public static DownloadRequest createDownloadRequest(String url, String folder, String fileName, boolean isRange, boolean isDeleteOld) {
        return new DownloadRequest(url, folder, fileName, isRange, isDeleteOld);
    }
}
