/*
 * Holds app-wide constants: a site address read from string resources when the interface
 * initializes, a server base, a bundled test page, and integer codes that tell permission request
 * results apart.
 */
package com.ixrilia.master.common;

import com.ixrilia.master.R;
import com.ixrilia.master.util.UIUtil;

public interface AppConfig {
    String WWW_URL = UIUtil.getString(R.string.www_url);
    String SERVER_URL="http://192.168.2.254:8100/";
    String TEST_URL="file:///android_asset/js_interaction/hello.html";
    int PERMISSION_SPLASH = 0;
    int PERMISSION_CALLPHONE = 1;
    int PERMISSION_SCANBARCODE = 4;
    int PERMISSION_RECORD_VIDEO=5;
    int PERMISSION_RECORD_READ_CONTACTS=6;
    int PERMISSION_RECORD_AUDIO=7;
    int PERMISSION_SAVE_FILE=8;
}
