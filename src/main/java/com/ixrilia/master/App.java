/*
 * Hands the application object to UIUtil.init as soon as the process starts.
 */
package com.ixrilia.master;

import android.app.Application;

import com.ixrilia.master.util.UIUtil;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        UIUtil.init(this);
    }
}
