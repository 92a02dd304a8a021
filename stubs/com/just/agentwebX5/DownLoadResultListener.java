/* Part of the AgentWeb stand-in: the result of a file that the page downloads. */
package com.just.agentwebX5;

public interface DownLoadResultListener {
    void success(String path);

    void error(String path, String resUrl, String cause, Throwable e);
}
