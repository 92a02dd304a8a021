/*
 * Hosts a single web-page fragment chosen by a type code carried in the launching intent.
 * startActivity wraps the caller's Bundle under HTML5_KEY, and initData reads it back so
 * openFragment can add an Html5Fragment into the container when the type is 0. Activity results
 * are forwarded to that fragment, and key presses are offered to it first when it is an
 * AgentWebFragment.
 */
package com.ixrilia.master;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.ixrilia.master.common.BaseActivity;
import com.ixrilia.master.common.BaseFragment;
import com.ixrilia.master.task.x5webview.AgentWebFragment;
import com.ixrilia.master.task.x5webview.FragmentKeyDown;
import com.ixrilia.master.ui.fragment.Html5Fragment;

public class CommonActivity extends BaseActivity {
//下面会用到此key
public static final String	HTML5_KEY	= "html5_key";
/**
 * Key inside the nested Bundle. Its int selects the fragment openFragment adds, and 0 is the only
 * value handled.
 */
public static final String	TYPE_KEY	= "type_key";
	private BaseFragment mAgentWebFragment; // Fragment + WebView实现Html5页面显示的fragment
	private FragmentManager mFragmentManager; //Fragment manager

	private FrameLayout mFrameLayout;

	/**
	 * The whole Bundle travels as one extra, so the receiver must read it back with
	 * getBundleExtra(HTML5_KEY), not with per-key getters on the intent.
	 */
	public static void startActivity(Activity activity, Bundle bundle)
	{
		Intent intent = new Intent(activity, CommonActivity.class);
		intent.putExtra(HTML5_KEY, bundle);
		activity.startActivity(intent);
	}

	@Override
	public void setContentView()
	{
		setContentView(R.layout.activity_html5);
	}

	@Override
	public void initViews()
	{
		mFrameLayout = findViewById(R.id.container_framelayout);
		// openFragment begins its transaction on this manager, so it has to be set before
		// openFragment runs.
		mFragmentManager = getSupportFragmentManager();

	}

	@Override
	public void initListeners()
	{

	}

	@Override
	public void initData()
	{
		Bundle bundle = getIntent().getBundleExtra(HTML5_KEY);
		openFragment(bundle);
	}

	private void openFragment(Bundle bundle)
	{
		FragmentTransaction ft = mFragmentManager.beginTransaction(); //transaction
		// A missing type gives -1 and takes the default branch. The empty transaction is still
		// committed, the container stays blank and mAgentWebFragment stays null.
		int funcId = bundle.getInt(TYPE_KEY, -1);
		switch (funcId)
		{
		case 0:
			mAgentWebFragment = Html5Fragment.getInstance(bundle);
			ft.add(R.id.container_framelayout, mAgentWebFragment, Html5Fragment.class.getName());
			break;

		default:
			break;
		}
		ft.commit();
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (mAgentWebFragment != null)
		{
			mAgentWebFragment.onActivityResult(requestCode, resultCode, data);
		}
		Log.i("Info", "activity result");
	}

	@Override public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = false;
		// The fragment sees the key first. Only when onFragmentKeyDown returns false does the
		// activity's default handling run.
		if (mAgentWebFragment != null && mAgentWebFragment instanceof AgentWebFragment)
		{
			FragmentKeyDown mFragmentKeyDown = (AgentWebFragment) mAgentWebFragment;
			if (mFragmentKeyDown.onFragmentKeyDown(keyCode, event))
			{
				result = true;
			}
			else
			{
				result = super.onKeyDown(keyCode, event);
			}
		}
		else
		{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override protected void onDestroy()
	{
		super.onDestroy();

	}
}
