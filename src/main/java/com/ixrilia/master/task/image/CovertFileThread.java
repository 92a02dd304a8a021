/*
 * A background thread that reads each given file fully and Base64-encodes it. Each result goes
 * into an ImageBase64Model with a JPEG data-URL prefix. The JSON array of all models goes to the
 * callback once every path has been tried. The callback runs on this thread, not the main one.
 */
package com.ixrilia.master.task.image;

import android.util.Base64;

import com.ixrilia.master.http.model.ImageBase64Model;
import com.ixrilia.master.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads each picture file as an ImageBase64Model and hands the JSONArray of them to the callback. */
public class CovertFileThread extends Thread {
    public interface JsChannelCallback {
        void call(JSONArray value);
    }

    private final JsChannelCallback mCallback;
    private final String[] mPaths;

    public CovertFileThread(JsChannelCallback callback, String[] paths) {
        mCallback = callback;
        mPaths = paths;
    }

    @Override
    public void run() {
        JSONArray array = new JSONArray();
        // A file that fails to open, read or convert is only logged and skipped, so the array can
        // be shorter than mPaths and positions need not match.
        for (String path : mPaths) {
            try (InputStream in = new FileInputStream(path)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Reads in 8 KB chunks into memory, so each whole file is held at once before
                // encoding.
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
                ImageBase64Model model = new ImageBase64Model();
                model.fileBase64Prefix = "data:image/jpeg;base64,";
                // NO_WRAP keeps the Base64 on one line, so prefix plus data forms one unbroken
                // data URL.
                model.fileBase64 = Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
                array.put(new JSONObject(JsonUtil.parseObj2Json(model)));
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        // Called even when every file failed, then with an empty array.
        mCallback.call(array);
    }
}
