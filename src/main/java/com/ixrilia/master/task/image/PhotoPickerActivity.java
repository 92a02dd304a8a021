/*
 * An activity that launches either the camera or the system picker, then finishes with the chosen
 * pictures stored in app storage. EXTRA_MAX of 0 picks the camera, whose bitmap from the "data"
 * extra is written as JPEG. Any other value opens the picker, whose uris are copied through
 * TaskHelper.copyToStorage. The result is RESULT_OK with the paths under "result", or
 * RESULT_CANCELED with an empty list.
 */
package com.ixrilia.master.task.image;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.ixrilia.master.task.TaskHelper;
import com.ixrilia.master.task.storage.StorageUtil;
import com.ixrilia.master.util.ImageUtils;

import java.util.ArrayList;

/** Takes one camera photo, or up to EXTRA_MAX gallery photos, and answers with their paths under "result". */
public class PhotoPickerActivity extends Activity {
    public static final String EXTRA_MAX = "max";
    private int mMax;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMax = getIntent().getIntExtra(EXTRA_MAX, 0);
        // Only on a fresh start; after recreation the earlier camera or picker request is still
        // pending and its answer still arrives here.
        if (savedInstanceState == null) {
            // Multiple selection is offered only when more than one picture is allowed.
            Intent intent = mMax == 0 ? new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    : new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, mMax > 1);
            startActivityForResult(intent, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ArrayList<String> paths = new ArrayList<>();
        if (resultCode == RESULT_OK && data != null) {
            // One timestamp names every file of this answer, for example photo_<ms>_0.jpg and
            // photo_<ms>_1.jpg.
            String name = "photo_" + System.currentTimeMillis();
            if (mMax == 0) {
                // The camera returns only a small bitmap in this extra; a failed save leaves the
                // list empty.
                Bitmap photo = data.getParcelableExtra("data");
                String path = StorageUtil.getWritePath(name + ".jpg");
                if (ImageUtils.save(photo, path, Bitmap.CompressFormat.JPEG)) {
                    paths.add(path);
                }
            } else {
                ClipData clip = data.getClipData();
                // With ClipData at most mMax items are copied, so 5 picked with max 3 copies items
                // 0 to 2; without it, a single uri counts as 1 and no uri as 0.
                int count = clip == null ? (data.getData() == null ? 0 : 1) : Math.min(clip.getItemCount(), mMax);
                for (int i = 0; i < count; i++) {
                    Uri uri = clip == null ? data.getData() : clip.getItemAt(i).getUri();
                    // A failed copy is skipped, so the list may hold fewer paths than items
                    // picked.
                    String path = TaskHelper.copyToStorage(this, uri, name + "_" + i + ".jpg");
                    if (path != null) {
                        paths.add(path);
                    }
                }
            }
        }
        // An empty list, from a cancel or from every copy failing, reports RESULT_CANCELED but
        // still carries the empty "result" list.
        setResult(paths.isEmpty() ? RESULT_CANCELED : RESULT_OK, new Intent().putStringArrayListExtra("result", paths));
        finish();
    }
}
