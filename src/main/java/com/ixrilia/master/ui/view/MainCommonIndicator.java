package com.ixrilia.master.ui.view;

import android.content.Context;

import com.just.agentwebX5.BaseIndicatorView;

/** The main page's load progress bar. */
public class MainCommonIndicator extends BaseIndicatorView {
    public MainCommonIndicator(Context context) {
        super(context);
        setColor(0xFF43A047);
    }
}
