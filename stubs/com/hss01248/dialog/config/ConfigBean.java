/* Part of the styled dialog stand-in: the dialog's settings, shown as an android.app.Dialog. */
package com.hss01248.dialog.config;

import android.app.Dialog;
import android.view.View;
import android.view.Window;

public class ConfigBean {
    private final View mView;
    private final int mGravity;
    private boolean mHasShadow = true;

    public ConfigBean(View view, int gravity) {
        mView = view;
        mGravity = gravity;
    }

    public ConfigBean setHasShadow(boolean hasShadow) {
        mHasShadow = hasShadow;
        return this;
    }

    public Dialog show() {
        Dialog dialog = new Dialog(mView.getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(mView);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(mGravity);
            window.setDimAmount(mHasShadow ? 0.5f : 0f);
        }
        dialog.show();
        return dialog;
    }
}
