package com.ixrilia.master.task.image;

import android.app.Activity;
import android.content.Intent;

/** Photos for the page: the paths come back to request 111 as the String list extra "result". */
public class ImageUploadTask {
    public static final int REQUEST_CODE = 111;

    public void openCameraPhoto(Activity activity) {
        openCameraPhotos(activity, 0);
    }

    /** Up to num photos from the gallery; 0 takes one with the camera. */
    public void openCameraPhotos(Activity activity, int num) {
        activity.startActivityForResult(new Intent(activity, PhotoPickerActivity.class)
                .putExtra(PhotoPickerActivity.EXTRA_MAX, num), REQUEST_CODE);
    }
}
