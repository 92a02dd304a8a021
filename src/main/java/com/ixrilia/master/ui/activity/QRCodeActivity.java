/*
 * Captures a camera photo and decodes a QR code from it with ZXing. start opens this activity for
 * request 555. onCreate immediately asks the camera for a picture, and onActivityResult decodes
 * it, returns the text under qr_result and finishes. When nothing is decoded, no result is set, so
 * the caller sees RESULT_CANCELED.
 */
package com.ixrilia.master.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ixrilia.master.util.ToastUtil;

/** Takes a camera picture and answers request 555 with the text of its QR code under qr_result. */
public class QRCodeActivity extends Activity {
    public static final String qr_result = "qr_result";

    public static void start(Activity activity, String type) {
        activity.startActivityForResult(new Intent(activity, QRCodeActivity.class), 555);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Launching only on a fresh create keeps a recreated activity, for example after rotation,
        // from opening a second camera while the first request is still pending.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without EXTRA_OUTPUT the camera returns only a small thumbnail Bitmap in the "data"
        // extra. A cancelled capture or a missing intent leaves photo null.
        Bitmap photo = resultCode == RESULT_OK && data != null ? (Bitmap) data.getParcelableExtra("data") : null;
        String text = photo == null ? null : decode(photo);
        // There are three outcomes: decoded text gives RESULT_OK; a photo without a code gives a
        // toast; a cancel does nothing. The activity finishes in every case, and requestCode is
        // not checked.
        if (text != null) {
            setResult(RESULT_OK, new Intent().putExtra(qr_result, text));
        } else if (photo != null) {
            ToastUtil.show("未识别到二维码");
        }
        finish();
    }

    private static String decode(Bitmap photo) {
        int width = photo.getWidth(), height = photo.getHeight();
        int[] pixels = new int[width * height];
        photo.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            // For example, a 160x120 thumbnail gives 19200 ARGB ints. Any ReaderException, such as
            // no code found or a bad checksum, becomes null.
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)))).getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
