/*
 * Hosts an AgentWeb browser inside a bare FrameLayout and loads the URL stored under URL_KEY in
 * the fragment arguments. Key events, activity results and destruction are forwarded to the
 * AgentWeb instance, and each forward is skipped while that instance is null.
 */
package com.ixrilia.master.task.x5webview;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixrilia.master.common.BaseFragment;
import com.just.agentwebX5.AgentWeb;

/** Shows the page at the "url_key" of its arguments. */
public class AgentWebFragment extends BaseFragment implements FragmentKeyDown {
    public static final String URL_KEY = "url_key";
    protected AgentWeb mAgentWeb;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(getActivity());
        // The web view fills the layout created here, uses the default progress indicator and
        // applies CustomSettings. With no arguments, go receives a null url.
        mAgentWeb = AgentWeb.with(getActivity())
                .setAgentWebParent(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                .useDefaultIndicator()
                .setWebSettings(new CustomSettings())
                .createAgentWeb()
                .ready()
                .go(getArguments() == null ? null : getArguments().getString(URL_KEY));
        return layout;
    }

    @Override
    public boolean onFragmentKeyDown(int keyCode, KeyEvent event) {
        // Returns false before onCreateView has built the web view, so the host activity handles
        // the key itself.
        return mAgentWeb != null && mAgentWeb.handleKeyEvent(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mAgentWeb != null) {
            // Passes results to AgentWeb so that a file chooser opened by the page gets its
            // answer.
            mAgentWeb.uploadFileResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        if (mAgentWeb != null) {
            // Releases the web view's resources before the fragment itself is torn down.
            mAgentWeb.getWebLifeCycle().onDestroy();
        }
        super.onDestroy();
    }
}
