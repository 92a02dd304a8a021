package com.ixrilia.master.ui.fragment;

import android.os.Bundle;

import com.ixrilia.master.common.BaseFragment;

/** The first-launch guide; nothing in the app shows it yet. */
public class GuideFragment extends BaseFragment {
    public interface FragmentListener {
        void showSplash(int status);
    }

    public static GuideFragment getInstance(Bundle bundle) {
        GuideFragment fragment = new GuideFragment();
        fragment.setArguments(bundle);
        return fragment;
    }
}
