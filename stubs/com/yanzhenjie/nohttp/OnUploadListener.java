/* Part of the HTTP client stand-in: the progress of a file being uploaded. */
package com.yanzhenjie.nohttp;

public interface OnUploadListener {
    void onProgress(int what, int progress);
}
