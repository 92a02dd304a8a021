/*
 * Launch screen that loads the main site into an AgentWeb view while a splash image, and possibly
 * a cached advert, covers it. Once the basic permissions are granted, showSplash polls every 100
 * ms until the first page load has finished and mAdShowStatus is set, then hides the splash and,
 * when online, fetches advert metadata. That metadata is stored in SharedPreferences and its
 * picture downloaded into an external-storage folder, which a later first page load shows with a
 * countdown. Back presses are reported to page script, and push messages from intents are held and
 * passed to script on resume.
 */
package com.ixrilia.master;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ixrilia.master.common.AppConfig;
import com.ixrilia.master.common.BaseWebActivity;
import com.ixrilia.master.http.bean.AdvertisingJavaBean;
import com.ixrilia.master.http.net.HttpClient;
import com.ixrilia.master.task.permission.PermissionReq;
import com.ixrilia.master.task.sys.NetworkUtil;
import com.ixrilia.master.task.x5webview.CustomSettings;
import com.ixrilia.master.task.x5webview.WebViewJavaScriptFunction;
import com.ixrilia.master.ui.fragment.GuideFragment;
import com.ixrilia.master.ui.view.MainCommonIndicator;
import com.ixrilia.master.util.FileUtils;
import com.ixrilia.master.util.JsonUtil;
import com.ixrilia.master.util.MLogUtils;
import com.ixrilia.master.util.SharedPreferencesUtil;
import com.ixrilia.master.util.UIUtil;
import com.just.agentwebX5.AgentWeb;
import com.lishide.nohttputils.nohttp.HttpListener;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 启动页 WebViewActivity
 */

public class MainActivity extends BaseWebActivity implements GuideFragment.FragmentListener {

    /**
     * Set only by showGuideFragment. removeFragment, and the status-1 path of showSplash, assume
     * it is already set.
     */
    private GuideFragment mGuideFragment;                       //引导图
    private FragmentManager mFragmentManager;                   //Fragment manager
    private ImageView imgSplash;                                //首页默认
    protected FrameLayout mFrameLayout;
    protected FrameLayout mWebFrameLayout;
    /**
     * True for two seconds after a first back press at the root page, and exitByDoubleClick reads
     * it to choose between warning and leaving.
     */
    private boolean quit = false;
    /**
     * Second gate for leaving the splash, alongside firstLoadUrlFinish. It is set when no cached
     * ad can be shown, when the countdown runs out, or when the user taps the countdown label or
     * the ad image.
     */
    private boolean mAdShowStatus = false;
    /**
     * Set when no usable cached ad was found, so downSaveAdvertising downloads the picture even
     * when the server does not mark it as new.
     */
    private boolean isDownLoadSplash = false;
    private TextView ad_time_tv;
    /**
     * Seconds left on the ad countdown. showImageSplash seeds it and the handler lowers it.
     */
    private int time;
    /**
     * Each message lowers time and reposts itself one second later. With time 3 the label reads
     * 3s, then 2s, 1s and 0s a second apart, and the next tick finds time 0 and opens the gate, so
     * the ad stays about four seconds.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (time > 0) {
                time--;
                ad_time_tv.setText(time + "s");
                mHandler.sendEmptyMessageDelayed(0, 1000);
            }else{
                mAdShowStatus = true;
                if(null != mHandler && mHandler.hasMessages(0)) {
                    mHandler.removeMessages(0);
                    mHandler = null;
                }
            }
        }
    };

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_main);
    }

    @Override
    public void initViews() {
        mWebFrameLayout = findViewById(R.id.web_container);
        // mWebFrameLayout must be found before loadUrl, which makes it the AgentWeb parent.
        MainCommonIndicator mainCommonIndicator = new MainCommonIndicator(context);
        CustomSettings mCustomSettings = new CustomSettings();
        loadUrl(mainCommonIndicator,mCustomSettings);
        imgSplash = findViewById(R.id.img_splash);
        ad_time_tv = findViewById(R.id.ad_time_tv);
        // init, and with it the splash wait, is only reached from the onGranted callback. On
        // denial the settings dialog is shown instead.
        requestBasicPermission();
    }

    /**
     * Shows the splash and, on a first run, records the guide flag. firstLoadingFinish reads the
     * same key to decide whether to show a cached ad, so the key string has to match in both
     * places.
     */
    private void init(){
        showSplash(0);
        boolean userGuide = SharedPreferencesUtil.getBoolean("is_usre_guide_showed", false);
        if(userGuide){
            showSplash(0);
        }else{
            SharedPreferencesUtil.saveBoolean("is_usre_guide_showed", true);
        }
    }



    /**
     * Builds the web view inside mWebFrameLayout with the custom progress indicator, settings and
     * clients, then starts loading getUrl() at once.
     */
    private void loadUrl(MainCommonIndicator mainCommonIndicator,CustomSettings mCustomSettings){
        mAgentWeb = AgentWeb.with(this)//传入Activity or Fragment
            .setAgentWebParent(mWebFrameLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))//传入AgentWeb的父控件。
            .customProgress(mainCommonIndicator)
            .setWebSettings(mCustomSettings)
            .setReceivedTitleCallback(mCallback)
            .setWebChromeClient(mWebChromeClient) //WebChromeClient
            .setWebViewClient(mWebViewClient) //WebViewClient
            .setSecutityType(AgentWeb.SecurityType.strict) //严格模式
            .createAgentWeb()//创建AgentWeb。
            .ready()
            .go(getUrl()); //WebView载入该url地址的页面并显示。

        if(mAgentWeb != null) {
            mFunction = new WebViewJavaScriptFunction(mAgentWeb, context, this,this);
            // Page script reaches WebViewJavaScriptFunction through the name xview.
            mAgentWeb.getJsInterfaceHolder().addJavaObject("xview", mFunction); //AndroidInterface
        }

    }

    @Override
    public void initData() {
        SharedPreferencesUtil.getBoolean("is_usre_guide_showed", false);

    }

    @Override
    public String getUrl() {
        return AppConfig.WWW_URL;
    }

    /**
     * Wraps the payload as a success result under xviewReceiveJPush and raises isHaveMessage.
     * Nothing is sent here, because onResume delivers it once the first page has loaded.
     */
    private void redirectTo() {
        Intent intent = getIntent();
        if (intent.hasExtra("JPUSH_MESSAGE")) {
            String jpushMessage = intent.getStringExtra("JPUSH_MESSAGE");
            jpushMap.put("xviewReceiveJPush", WebViewJavaScriptFunction.putReturnJsData("0", jpushMessage, "success"));
            isHaveMessage = true;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this new intent, which redirectTo reads.
        setIntent(intent);
        redirectTo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Script can only receive the message once the first page has loaded. If it has not, the
        // flag stays raised and a later resume delivers it.
        if(isHaveMessage && firstLoadUrlFinish){
            callBackJsByAndroid("xviewReceiveJPush",jpushMap.get("xviewReceiveJPush"));
            isHaveMessage = false;
        }
        // isSetting is set on return from the app settings screen, so permissions are requested
        // again there, once.
        if (isSetting) {
            isSetting = false;
            MLogUtils.d("onResume requestBasicPermission");
            requestBasicPermission();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Back is always consumed here, so the activity's own back handling never runs. Other keys
        // return false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mAgentWeb != null) {
                // At the root page the first press warns and a second one leaves. The page is told
                // of every back press through xviewWebBack, including at the root.
                if (!mAgentWeb.getWebCreator().get().canGoBack()) {
                    exitByDoubleClick();
                }
                callBackJsByAndroid("xviewWebBack","");
            }
            result = true;
        }
        return result;
    }

    /**
     * Example: a press at 0 s sets quit and shows the toast, and a second press before 2 s moves
     * the task to the background without finishing the activity. After 2 s the daemon timer has
     * reset quit, so the next press warns again.
     */
    private void exitByDoubleClick() {
        if (!quit) {
            quit = true;
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            //2秒钟内连续按两次返回键将会退出
            new Timer(true).schedule(new TimerTask() {
                @Override
                public void run() {
                    quit = false;
                }
            }, 2000);
        } else {
            quit = false;
            moveTaskToBack(true);
        }
    }


    /**
     * 新手引导页
     *
     * @param savedInstanceState
     */
    private void showGuideFragment(Bundle savedInstanceState) {
        imgSplash.setVisibility(View.GONE);
        mFragmentManager = getSupportFragmentManager();
        mFrameLayout = this.findViewById(R.id.container);
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        mGuideFragment = GuideFragment.getInstance(savedInstanceState);
        ft.add(R.id.container, mGuideFragment, GuideFragment.class.getName());
        ft.commit();
    }

    /**
     * Calls onDetach directly, then removes the fragment in a new transaction. It assumes
     * showGuideFragment has already run.
     */
    public void removeFragment() {
        mGuideFragment.onDetach();
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        ft.remove(mGuideFragment).commit();
    }

    /**
     * Cached by invokeFragmentManagerNoteStateNotSaved, so the reflective lookup is only repeated
     * until it first succeeds.
     */
    private Object fragmentMgr;
    private Method noteStateNotSavedMethod;

    @Override
    protected void firstLoadingFinish(boolean loadingFinish) {
        // On a successful first load, a run with the guide flag set tries to show the cached
        // splash picture. Otherwise the ad gate opens at once so the splash poll can finish.
        super.firstLoadingFinish(loadingFinish);
        if(loadingFinish){
            boolean isShowed =  SharedPreferencesUtil.getBoolean("is_usre_guide_showed", false);
            if(isShowed){
                showImage(Environment.getExternalStorageDirectory() + "/" + context.getPackageName() + "/image/splash");
            }else{
                mAdShowStatus = true;
            }
        }
    }

    /**
     * With status 1, the guide fragment is also removed and its container hidden. removeFragment
     * runs on the calling thread because only observeOn is applied. Every status then starts a
     * main-thread poll every 100 ms that calls enterToMain once both firstLoadUrlFinish and
     * mAdShowStatus are true.
     */
    @Override
    public void showSplash(int status) {
        imgSplash.setVisibility(View.VISIBLE);
        if (status == 1) {
            Single.create(new SingleOnSubscribe<Boolean>() {
                @Override
                public void subscribe(@NonNull SingleEmitter<Boolean> e) throws Exception {
                    MLogUtils.i(TAG,"subscribe...");
                    removeFragment();
                    e.onSuccess(true);
                }
            }).observeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Boolean>() {
                @Override
                public void onSubscribe(@NonNull Disposable d) {
                    MLogUtils.i("onSubscribe...");
                }

                @Override
                public void onSuccess(@NonNull Boolean aBoolean) {
                    MLogUtils.i("onSuccess...");
                    mFrameLayout.setVisibility(View.GONE);
                }

                @Override
                public void onError(@NonNull Throwable e) {
                    MLogUtils.i("onError...");
                }
            });
        }

        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (firstLoadUrlFinish && mAdShowStatus) {
                    enterToMain();
                    // Not reposting is what ends the poll; removeCallbacks only drops any other
                    // pending copy.
                    handler.removeCallbacks(this);
                } else {
                    handler.postDelayed(this, 100);
                }
            }
        };
        handler.post(runnable);
    }

    /**
     * Sends the stored splash_code as count to the splash_url resource. Nothing is requested when
     * that string is empty, and a failure changes nothing, so the cached picture stays.
     */
    private void getAdvertising() {
        String url = UIUtil.getString(R.string.splash_url);
        if (!TextUtils.isEmpty(url)) {
            int count = SharedPreferencesUtil.getInt("splash_code", 0);
            Map<String, Object> map = new HashMap<>();
            map.put("count", count);
            HttpClient.newInstance().get(context, 0, url, map, new HttpListener<String>() {
                @Override
                protected void onSucceed(int what, String response) {
                    downSaveAdvertising(response);
                }

                @Override
                protected void onFailed(int what, String response) {
                }
            }, false, false, String.class);
        }
    }

    /**
     * Stores the data object's time, count and link for later launches. It downloads the picture
     * when isNew is 1, or when this run found no cached ad. Malformed JSON is only printed.
     */
    private void downSaveAdvertising(String response) {
        if(!TextUtils.isEmpty(response)){
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (!TextUtils.isEmpty(jsonObject.optString("data"))) {
                        AdvertisingJavaBean advertisingJavaBean = JsonUtil.json2Bean(jsonObject.optString("data"), AdvertisingJavaBean.class);
                        SharedPreferencesUtil.saveInt("splash_time", advertisingJavaBean.time);
                        SharedPreferencesUtil.saveInt("splash_code", advertisingJavaBean.count);
                        SharedPreferencesUtil.saveString("splash_link", advertisingJavaBean.link);
                        if (advertisingJavaBean.isNew == 1) {
                            saveImage(advertisingJavaBean.pic);
                        }else{
                            if(isDownLoadSplash){
                                saveImage(advertisingJavaBean.pic);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

        }

    }

    private void saveImage(String path) {
        // lastIndexOf starting at the length finds the last slash, and the name keeps it. For a
        // path ending in img/a.png, fileName is /a.png.
        final String fileName = path.substring(path.lastIndexOf("/", path.length()));
        Flowable.just(path).subscribeOn(Schedulers.io()).map(new Function<String, File>() {
            @Override
            public File apply(@NonNull String url) throws Exception {
               // get() blocks until Glide has the file on disk. The map runs on an io thread, so
               // the main thread is not held.
               return  Glide.with(context).load(url).downloadOnly(720, 1280).get();
            }
        }).observeOn(Schedulers.io()).subscribe(new Consumer<File>() {
            @Override
            public void accept(@NonNull File file) throws Exception {
                // Files of 100 bytes or less are ignored, keeping the old picture. Otherwise the
                // folder is emptied before the copy so it holds only the newest picture, which
                // showImage relies on when it takes the first file.
                if (file.length() > 100) {
                    String filePath = file.getPath();
                    String dirPath = Environment.getExternalStorageDirectory() + "/" + context.getPackageName() + "/image/splash";
                    if(FileUtils.createOrExistsDir(dirPath)){
                        if(FileUtils.deleteFilesInDir(dirPath)) {
                            FileUtils.copyFile(filePath, dirPath + "/" + fileName);
                        }
                    }
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull Throwable e) throws Exception {
                // A failed download leaves the cached picture as it is.
                e.printStackTrace();
            }
        });
    }

    /**
     * Shows the first listed file. It passes an empty path when the folder is missing or empty, or
     * when that entry is not a file, and the empty path opens the ad gate and marks the picture
     * for download.
     */
    private void showImage(String dirPath){
        List<File> files = FileUtils.listFilesInDir(dirPath);
            if(null != files && files.size() > 0){
                File  f = files.get(0);
                if(FileUtils.isFile(f)){
                  showAd(f.getAbsolutePath());
                }else{
                  showAd("");
                }
            }else {
               showAd("");
            }
    }


    /**
     * Hides the whole splash layout and asks for fresh advert data only when a network connection
     * is reported, so the result serves later launches.
     */
    private void enterToMain() {
        MLogUtils.i("onSuccess...firstLoadUrlFinish");
        findViewById(R.id.layout_splash).setVisibility(View.GONE);
            if(NetworkUtil.getNetworkConnectionStatus(context)){
                getAdvertising();
            }
    }

    private void showAd(String advertUrl) {
        // An empty path means there is no ad to show. The wait ends at once and the next advert
        // response downloads its picture.
        if (TextUtils.isEmpty(advertUrl)) {
            mAdShowStatus = true;
            isDownLoadSplash = true;
        } else {
            WeakReference<ImageView> imageViewWeakReference = new WeakReference<>(imgSplash);
            final ImageView target = imageViewWeakReference.get();
            if (target != null) {
                Glide.with(context).load(advertUrl).dontAnimate().listener(
                    new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            // A cached file that fails to load is deleted and the wait ends as
                            // with no ad. Returning false leaves error handling to Glide.
                            FileUtils.deleteFile(advertUrl);
                            showAd("");
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            // The countdown and click handlers are installed only once the picture
                            // is ready, so a failed load never shows the timer.
                            showImageSplash();
                            return false;
                        }

                        private void showImageSplash() {
                            ad_time_tv.setVisibility(View.VISIBLE);
                            ad_time_tv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mAdShowStatus = true;
                                }
                            });
                            imgSplash.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String urlPath = SharedPreferencesUtil.getString("splash_link", "");
                                    // Only links starting with http open, as an Html5Fragment
                                    // (type 0) in CommonActivity; any other stored link is
                                    // removed. Either way the tap opens the gate so the splash
                                    // closes.
                                    if (!TextUtils.isEmpty(urlPath) && urlPath.startsWith("http")) {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("url_key", urlPath);
                                        // This key equals CommonActivity.TYPE_KEY, and 0 is the
                                        // one type it handles.
                                        bundle.putInt("type_key", 0);
                                        CommonActivity.startActivity((Activity) context,
                                                bundle);
                                    } else {
                                        SharedPreferencesUtil.removeValue("splash_link");
                                    }
                                    mAdShowStatus = true;
                                }
                            });
                            // The stored time is raised to at least 3, so a server value of 1
                            // still counts from 3s. A missing value also gives 3.
                            time = SharedPreferencesUtil.getInt("splash_time", 3);
                            if (time < 3) {
                                time = 3;
                            }
                            ad_time_tv.setText(time + "s");
                            mHandler.sendEmptyMessageDelayed(0, 1000);
                        }
                    }).into(target);
            }
        }
    }




    /**
     * Given to the settings screen. On return onActivityResult matches it and sets isSetting, so
     * onResume asks for the permissions again.
     */
    private final int BASIC_PERMISSION_REQUEST_CODE = 110;

    /**
     * Location, storage and phone-state permissions, all requested together by
     * requestBasicPermission.
     */
    private final String[] BASIC_PERMISSIONS = new String[]{
        "android.permission.ACCESS_COARSE_LOCATION",
        "android.permission.ACCESS_FINE_LOCATION",
        "android.permission.WRITE_EXTERNAL_STORAGE",
        "android.permission.READ_EXTERNAL_STORAGE",
        "android.permission.READ_PHONE_STATE",
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // PermissionReq gets the result before the default handling so that its pending Result
        // callback can run.
        PermissionReq.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void requestBasicPermission() {
        PermissionReq.with(this).permissions(BASIC_PERMISSIONS).result(new PermissionReq.Result() {
            @Override
            public void onGranted() {
                init();
            }

            @Override
            public void onDenied() {
                onBasicPermissionFailed();
            }
        }).request();
    }

    /**
     * The dialog offers only two ways out. Confirm opens this app's details settings for a result,
     * while Cancel or back finishes the activity, and touching outside does nothing.
     */
    public void onBasicPermissionFailed() {
        Toast.makeText(this, "请允许手机读写和存储权限才能使用此应用^_^", Toast.LENGTH_SHORT).show();
        Dialog dialog = new AlertDialog.Builder(this, R.style.buttonDialog)
            .setMessage("您需要在设置里打开手机读写权限。")
            .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    Uri uri = Uri.parse("package:" + getPackageName());
                    intent.setData(uri);
                    startActivityForResult(intent, BASIC_PERMISSION_REQUEST_CODE);
                }
            })
            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface anInterface, int i) {
                    finish();
                }
            })
            .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(keylistener);
        dialog.show();
    }

    private boolean isSetting = false;

    /**
     * Back in the permission dialog finishes the activity instead of just closing the dialog. A
     * repeat count of 0 skips auto-repeated key events.
     */
    DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            boolean result = false;
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                finish();
                result = true;
            }
            return result;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (BASIC_PERMISSION_REQUEST_CODE == requestCode) {
            isSetting = true;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The state is saved first, and only then is the fragment manager told it is unsaved, so
        // later commits such as removeFragment avoid the state-loss check.
        super.onSaveInstanceState(outState);
        invokeFragmentManagerNoteStateNotSaved();
    }

    private String[] activityClassName = {"Activity", "FragmentActivity"};

    /**
     * Walks up from the runtime class to the first superclass named Activity or FragmentActivity,
     * reads its mFragments field, and finds noteStateNotSaved on that object's class chain. Both
     * are cached for later calls, and any reflection failure is swallowed so saving state goes on.
     */
    private void invokeFragmentManagerNoteStateNotSaved() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return;
        }
        try {
            if (noteStateNotSavedMethod != null && fragmentMgr != null) {
                noteStateNotSavedMethod.invoke(fragmentMgr);
                return;
            }
            Class cls = getClass();
            do {
                cls = cls.getSuperclass();
            } while (!(activityClassName[0].equals(cls.getSimpleName()) || activityClassName[1].equals(cls.getSimpleName())));

            Field fragmentMgrField = prepareField(cls, "mFragments");
            if (fragmentMgrField != null) {
                fragmentMgr = fragmentMgrField.get(this);
                noteStateNotSavedMethod = getDeclaredMethod(fragmentMgr, "noteStateNotSaved");
                if (noteStateNotSavedMethod != null) {
                    noteStateNotSavedMethod.invoke(fragmentMgr);
                }
            }

        } catch (Exception ex) {
        }
    }

    /**
     * Looks only at c's own declared fields and makes the match accessible. A null class throws
     * NoSuchFieldException, which the caller's catch absorbs.
     */
    private Field prepareField(Class<?> c, String fieldName) throws NoSuchFieldException {
        if (c == null)
            throw new NoSuchFieldException();
        try {
            Field f = c.getDeclaredField(fieldName);
            f.setAccessible(true);
            return f;
        } finally {
            c = c.getSuperclass();
        }
    }

    /**
     * Searches the object's class, then each superclass up to but not including Object. It returns
     * the first declared method with that name and parameters, private ones included, or null if
     * none matches.
     */
    private Method getDeclaredMethod(Object object, String methodName, Class<?>... parameterTypes) {
        for (Class<?> clazz = object.getClass(); clazz != Object.class; clazz = clazz.getSuperclass()) {
            try {
                return clazz.getDeclaredMethod(methodName, parameterTypes);
            } catch (Exception e) {
            }
        }
        return null;
    }

}
