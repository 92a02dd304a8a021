/*
 * Lets native code hand a result string to a named JavaScript method.
 */
package com.ixrilia.master.task.x5webview;

public interface AndroidInterface {
    void callBackJsByAndroid(String jsMethodName, String result);
}
