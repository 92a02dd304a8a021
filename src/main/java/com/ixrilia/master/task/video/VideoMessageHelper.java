package com.ixrilia.master.task.video;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

import com.ixrilia.master.task.TaskHelper;

/** Records a video with the camera and hands its copy in the app's storage to the listener. */
public class VideoMessageHelper {
    public interface VideoMessageHelperListener {
        void onVideoPicked(String videoFilePath);
    }

    private final Activity mActivity;
    private final VideoMessageHelperListener mListener;
    private int mCaptureCode;

    public VideoMessageHelper(Activity activity, VideoMessageHelperListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    /** Sets the request codes that the results come back to. */
    public VideoMessageHelper showVideoSource(int localRequestCode, int captureRequestCode) {
        mCaptureCode = captureRequestCode;
        return this;
    }

    public void chooseVideoFromCamera(int seconds) {
        mActivity.startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                .putExtra(MediaStore.EXTRA_DURATION_LIMIT, seconds), mCaptureCode);
    }

    public void onCaptureVideoResult(Intent data) {
        onGetLocalVideoResult(data);
    }

    /** No data (cancelled): nothing. */
    public void onGetLocalVideoResult(Intent data) {
        if (data == null || data.getData() == null) {
            return;
        }
        String path = TaskHelper.copyToStorage(mActivity, data.getData(), "video_" + System.currentTimeMillis() + ".mp4");
        if (path != null) {
            mListener.onVideoPicked(path);
        }
    }
}
