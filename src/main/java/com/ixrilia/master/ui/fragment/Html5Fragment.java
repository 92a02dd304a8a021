/*
 * Factory for the web fragment; the bundle is expected to carry AgentWebFragment.URL_KEY with the
 * page to load.
 */
package com.ixrilia.master.ui.fragment;

import android.os.Bundle;

import com.ixrilia.master.task.x5webview.AgentWebFragment;

public class Html5Fragment extends AgentWebFragment {
    public static Html5Fragment getInstance(Bundle bundle) {
        Html5Fragment fragment = new Html5Fragment();
        fragment.setArguments(bundle);
        return fragment;
    }
}
