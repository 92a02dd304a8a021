/* Stand-in for the styled dialog library (com.hss01248.dialog): a plain Dialog around a custom view. */
package com.hss01248.dialog;

import android.view.View;

import com.hss01248.dialog.config.ConfigBean;

public class StyledDialog {
    public static ConfigBean buildCustom(View view, int gravity) {
        return new ConfigBean(view, gravity);
    }
}
