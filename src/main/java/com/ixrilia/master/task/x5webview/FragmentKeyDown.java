/*
 * Hands a key event to a fragment, which returns whether it handled it.
 */
package com.ixrilia.master.task.x5webview;

import android.view.KeyEvent;

public interface FragmentKeyDown {
    boolean onFragmentKeyDown(int keyCode, KeyEvent event);
}
