/*
 * Exposes native features to a web page as a JavaScript bridge, and sends results back to the page
 * as JSON strings. Each bridge method parses the page's JSON argument and stores its "callback"
 * value in a static map keyed by the bridge method's name. It then checks the required fields and
 * starts a native action: a permission request, picker, recorder, location request, audio playback
 * or upload. Results arrive later through onActivityResult, listener callbacks or handlerMessage.
 * They find the callback name in that map and pass it, usually with a putReturnJsData envelope of
 * data, code and message, to AndroidInterface.callBackJsByAndroid. The host must forward
 * onActivityResult and call onDestroy, and context must be an Activity because most actions cast
 * it to one.
 */
package com.ixrilia.master.task.x5webview;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import com.hss01248.dialog.StyledDialog;
import com.hss01248.dialog.config.ConfigBean;
import com.ixrilia.master.CommonActivity;
import com.ixrilia.master.R;
import com.ixrilia.master.common.AppConfig;
import com.ixrilia.master.http.model.RecordVideoModel;
import com.ixrilia.master.http.net.HttpClient;
import com.ixrilia.master.task.TaskHelper;
import com.ixrilia.master.task.amap.KeepLocationService;
import com.ixrilia.master.task.amap.MyLocationReceiver;
import com.ixrilia.master.task.image.CovertFileThread;
import com.ixrilia.master.task.image.ImageUploadTask;
import com.ixrilia.master.task.jpush.TagAliasOperatorHelper;
import com.ixrilia.master.task.music.Mp3Info;
import com.ixrilia.master.task.music.MusicService;
import com.ixrilia.master.task.permission.MPermissionUtils;
import com.ixrilia.master.task.record.Record;
import com.ixrilia.master.task.record.manager.AudioRecordButton;
import com.ixrilia.master.task.storage.StorageUtil;
import com.ixrilia.master.task.update.UpdateTask;
import com.ixrilia.master.task.video.VideoMessageHelper;
import com.ixrilia.master.ui.activity.QRCodeActivity;
import com.ixrilia.master.util.AppUtils;
import com.ixrilia.master.util.CleanCacheUtil;
import com.ixrilia.master.util.FileUtils;
import com.ixrilia.master.util.HandlerUtils;
import com.ixrilia.master.util.ImageUtils;
import com.ixrilia.master.util.JsonUtil;
import com.ixrilia.master.util.MLogUtils;
import com.ixrilia.master.util.StringUtils;
import com.ixrilia.master.util.ToastUtil;
import com.ixrilia.master.util.UIUtil;
import com.just.agentwebX5.AgentWeb;
import com.lishide.nohttputils.nohttp.HttpListener;
import com.xiaheng.sdk.api.XviewApi;
import com.xiaheng.sdk.api.XviewCallBackApi;
import com.xiaheng.sdk.api.XviewSocialApi;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import top.zibin.luban.Luban;

/**
 * Implements the handler listener so that messages sent back through handlerHolder, by the music
 * service's Messenger and by location tracking, are delivered to handlerMessage.
 */
public class WebViewJavaScriptFunction implements HandlerUtils.OnReceiveMessageListener {
    /**
     * Key under which the share-image callback is stored; that bridge method gets its callback
     * name as a separate argument instead of inside JSON, so it writes the map directly rather
     * than through parseJsData.
     */
    public static final String XVIEW_CREAT_SHARE_IMAGE = "xviewCreatShareImage";

    protected Context context;
    protected AgentWeb agent;
    /**
     * Maps a bridge method name such as "xviewUploadImage" to the page's callback name, and is
     * shared by every instance because it is static. A later call to the same method replaces the
     * stored name, so an asynchronous result always goes to the most recent callback. A call
     * without a callback leaves the previous one in place.
     */
    protected static Map<String, String> sMapJsName = new HashMap<>();
    protected AndroidInterface mAndroidInterface;
    /**
     * Handed to XviewApi so that login, pay and share results can reach the page without going
     * through this class.
     */
    protected XviewCallBackApi.CallBackJSData mCallBackJSData;
    /**
     * Wraps this object as a handler; it is used to post work from bridge calls and is the target
     * of the Messenger given to the music service.
     */
    private HandlerUtils.HandlerHolder handlerHolder;
    /**
     * Created by xViewLoginSharePay and kept so onActivityResult can pass activity results on to
     * it; it stays null until the first login, pay or share call.
     */
    protected XviewSocialApi mSocialApi;
    /**
     * Holds the receiver from the latest location request so onDestroy can unregister it.
     */
    protected MyLocationReceiver myLocationReceiver;
    /**
     * Built lazily by videoHelper() and cleared after a recorded video has been reported, so the
     * next recording starts with a fresh helper.
     */
    protected VideoMessageHelper videoMessageHelper;
    /**
     * 音频
     */
    private String musicUrl = "";
    /**
     * Mirrors the music service's playing state as reported by message 3 in handlerMessage;
     * playAudio uses it to skip a play or pause broadcast that would change nothing.
     */
    private boolean mIsPlaying = false;
    /**
     * Reused between tracks; startMusicService clears it and puts in exactly one Mp3Info before
     * each start.
     */
    private List<Mp3Info> mMusic_list;


    public WebViewJavaScriptFunction(AgentWeb agent, Context context, AndroidInterface mAndroidInterface, XviewCallBackApi.CallBackJSData mCallBackJSData) {
        this.agent = agent;
        this.context = context;
        this.mAndroidInterface = mAndroidInterface;
        this.mCallBackJSData = mCallBackJSData;
        // The holder keeps this object as its message listener, so messages it receives are handed
        // to handlerMessage.
        handlerHolder = new HandlerUtils.HandlerHolder(this);
    }


    /**
     * 回调Js 数据格式统一
     *
     * @param code
     * @param data
     * @param message
     * @return
     */
    public static String putReturnJsData(String code, String data, String message) {
        // Builds the envelope {data, code, message}, with data embedded as JSON when it parses and
        // as a plain string otherwise. For example ("0", "[1,2]", "ok") gives data as the array
        // [1,2]; ("0", "abc", "ok") fails to parse and gives data "abc"; "" also fails and is
        // stored as "". The data argument must not be null, because startsWith throws a
        // NullPointerException that the JSONException handlers do not catch.
        JSONObject jsDataObject = new JSONObject();
        JSONObject jsonObject;
        JSONArray jsonArray;
        try {
            // A leading "[" selects array parsing; anything else is tried as an object, so a
            // number such as "12" also ends in the string fallback.
            if (data.startsWith("[")) {
                jsonArray = new JSONArray(data);
                jsDataObject.put("data", jsonArray);
            } else {
                jsonObject = new JSONObject(data);
                jsDataObject.put("data", jsonObject);
            }
        } catch (JSONException e) {
            // Fallback for text that is not JSON: the raw text becomes the data value.
            try {
                jsDataObject.put("data", data);
            } catch (JSONException ex) {
                ex.printStackTrace();
                // "{ }" is the result only when even a plain put fails; the page then gets an
                // envelope with no fields.
                return "{ }";
            }
        }
        try {
            jsDataObject.put("code", code);
            jsDataObject.put("message", message);
            return String.valueOf(jsDataObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "{ }";
    }

    /**
     * 解析Web 返回来的 jsonData
     *
     * @param jsonData
     * @param jsFunction
     * @return
     */
    protected JSONObject parseJsData(String jsonData, String jsFunction) {
        JSONObject object;
        try {
            // Any parse failure, including a null argument, is reported to the page through
            // xviewException, and null is returned, which every caller treats as the signal to
            // stop.
            object = new JSONObject(jsonData);
            // The callback is recorded only when present and non-empty, and before the caller
            // checks its own required fields, so a request later rejected for missing fields still
            // replaces the stored callback.
            if (!TextUtils.isEmpty(object.optString("callback"))) {
                synchronized (sMapJsName) {
                    sMapJsName.put(jsFunction, object.optString("callback"));
                }
            }
            return object;
        } catch (Exception e) {
            jsDataException(jsonData + e.getMessage(), jsFunction);
            e.printStackTrace();
        }
        return null;
    }

    private void jsDataException(String jsonData, String jsFunction) {
        // Reports go to the page's "xviewException" handler, with the bridge name and the
        // offending input in the message text.
        if (mAndroidInterface != null) {
            callBackJsByAndroid("xviewException", jsFunction + " 数据异常 data = " + jsonData);
        }
    }

    private void callBackJsByAndroid(String jsName, String jsonData) {
        // The guard tests agent while the call itself goes through mAndroidInterface.
        if (agent != null) {
            mAndroidInterface.callBackJsByAndroid(jsName, jsonData);
        }
    }

    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // Every activity result passes through each handler in turn; each one filters on its own
        // request code, so the order matters only if two handlers share a code.
        if (mSocialApi != null) {
            mSocialApi.onActivityResult(requestCode, resultCode, data);
        }
        photoChoose(requestCode, resultCode, data);
        onVideoResult(requestCode, resultCode, data);
        onFileResult(requestCode, resultCode, data);
        onQrCodeResult(requestCode, resultCode, data);
    }

    private void onQrCodeResult(int requestCode, int resultCode, Intent data) {
        // Request code 555 is the scanner's result; the scanned text is sent raw, without the
        // putReturnJsData envelope, to the callback stored by xviewScanBarcode.
        if (requestCode == 555 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                callBackJsByAndroid(sMapJsName.get("xviewScanBarcode"), data.getStringExtra(QRCodeActivity.qr_result));
            }
        }
    }

    private void onFileResult(int requestCode, int resultCode, Intent data) {
        // The picked content is copied into app storage under its last path segment, and the page
        // gets that local path with code "0", or code "-1" with message "file" when the copy
        // returns null.
        if (requestCode == TaskHelper.FILE_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            String path = TaskHelper.copyToStorage(context, data.getData(), data.getData().getLastPathSegment());
            callBackJsByAndroid(sMapJsName.get("chooserFile"), path == null ? putReturnJsData("-1", "", "file") : putReturnJsData("0", path, "success"));
        }
    }

    private void photoChoose(int requestCode, int resultCode, Intent data) {
        if (requestCode == ImageUploadTask.REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // The picker returns its chosen paths under the "result" extra; these are
                    // compressed and converted before being reported to the xviewUploadImage
                    // callback.
                    List<String> pathList = data.getStringArrayListExtra("result");
                    compressImage(pathList);
                }
            }
        }
    }

    private void onVideoResult(int requestCode, int resultCode, Intent data) {
        // Codes 11 and 12 are the camera and gallery request codes handed to showVideoSource in
        // xViewRecordVideo; the helper receives the intent whatever the result code.
        switch (requestCode) {
            case 11:
                videoHelper().onCaptureVideoResult(data);
                break;
            case 12:
                videoHelper().onGetLocalVideoResult(data);
                break;
        }
    }


    public void onDestroy() {
        // Setting the field to null after unregistering means a second onDestroy does not try to
        // unregister the same receiver again.
        if (myLocationReceiver != null) {
            context.unregisterReceiver(myLocationReceiver);
            myLocationReceiver = null;
        }
    }

    /**
     * 微信登录 支付 分享
     *
     * @param jsData
     */
    @JavascriptInterface
    public void xviewLoginPayShare(String jsData) {
        JSONObject jsonObject = parseJsData(jsData, "xviewLoginPayShare");
        if (jsonObject == null) return;
        // The request is rejected only when data, callback and type are all empty; any one of them
        // present lets it through.
        if (TextUtils.isEmpty(jsonObject.optString("data")) && TextUtils.isEmpty(jsonObject.optString("callback"))
                && TextUtils.isEmpty(jsonObject.optString("type"))) {
            jsDataException(jsData, "xviewLoginPayShare");
            return;
        }
        // optJSONObject yields null when "data" is missing or is not an object, and that null is
        // passed on to the JSON-to-map conversion.
        xViewLoginSharePay(jsonObject.optString("callback"), jsonObject.optString("type"), jsonObject.optJSONObject("data"));
    }

    @JavascriptInterface
    public void xviewSetJPushAlias(String jsData) {
        JSONObject jsonObject = parseJsData(jsData, "xviewSetJPushAlias");
        if (jsonObject == null) return;
        if (TextUtils.isEmpty(jsonObject.optString("alias"))) {
            jsDataException(jsData, "xviewSetJPushAlias");
            return;
        }
        xViewSetJPushAlias(jsonObject.optString("alias"));
    }

    @JavascriptInterface
    public void xviewCancelJPushAlias() {
        xViewCancelJPushAlias();
    }

    @JavascriptInterface
    public void xviewPushQQ(String jsData) {
        JSONObject jsonObject = parseJsData(jsData, "xviewPushQQ");
        if (jsonObject == null) return;
        if (TextUtils.isEmpty(jsonObject.optString("qq"))) {
            jsDataException(jsData, "xviewPushQQ");
            return;
        }
        xViewJumpQQChat(jsonObject.optString("qq"));
    }

    @JavascriptInterface
    public void xviewSaveImageToGallery(String jsData) {
        JSONObject jsonObject = parseJsData(jsData, "xviewSaveImageToGallery");
        if (jsonObject == null) return;
        if (TextUtils.isEmpty(jsonObject.optString("url"))) {
            jsDataException(jsData, "xviewSaveImageToGallery");
            return;
        }
        xViewSaveImageToGallery(jsonObject.optString("url"), jsonObject.optString("text"));
    }

    @JavascriptInterface
    public void xviewTextToClipboard(String jsData) {
        JSONObject jsonObject = parseJsData(jsData, "xviewTextToClipboard");
        if (jsonObject == null) return;
        if (!TextUtils.isEmpty(jsonObject.optString("text"))) {
            TaskHelper.xViewCopyTextToClipboard(context, jsonObject.optString("text"));
        } else {
            jsDataException(jsData, "xviewTextToClipboard");
        }
    }

    @JavascriptInterface
    public void xviewLocation(String jsData) {
        JSONObject jsonObject = parseJsData(jsData, "xviewLocation");
        if (jsonObject == null) return;
        if (!TextUtils.isEmpty(jsonObject.optString("callback"))) {
            xViewGetLocation(jsonObject.optString("callback"));
        } else {
            jsDataException(jsData, "xviewLocation");
        }
    }

    @JavascriptInterface
    public void xviewStopKeepLocation() {
        // Stops the tracking service started by xViewKeepGetLocation; calling it when the service
        // is not running has no effect on the page and sends no callback.
        Intent intent = new Intent(context, KeepLocationService.class);
        context.stopService(intent);
    }

    @JavascriptInterface
    public void xviewOpenKeepLocation(String jsData) {
        JSONObject jsonObject = parseJsData(jsData, "xviewOpenKeepLocation");
        if (jsonObject == null) return;
        // Needs a callback plus the four tracking keys checked by isEmptyJSONObjectKey.
        if (!TextUtils.isEmpty(jsonObject.optString("callback")) &&
                !StringUtils.isEmptyJSONObjectKey(jsonObject, "timeOut", "refreshTime", "locationUrl", "userToken")) {
            // optLong falls back to 20000 and 2000 when a value is not a number, e.g.
            // "timeOut":"soon" yields 20000.
            long timeOut = jsonObject.optLong("timeOut", 20000L);
            long refreshTime = jsonObject.optLong("refreshTime", 2000L);
            String locationUrl = jsonObject.optString("locationUrl");
            String userToken = jsonObject.optString("userToken");
            xViewKeepGetLocation(timeOut, refreshTime, locationUrl, userToken);
        } else {
            jsDataException(jsData, "xviewOpenKeepLocation");
        }
    }

    @JavascriptInterface
    public void xviewCleanCache() {
        // The toast is shown after cleanFiles returns, and the page gets no callback.
        CleanCacheUtil.cleanFiles(context);
        ToastUtil.show("缓存清除成功");
    }

    @JavascriptInterface
    public void xviewGetAppCache(String jsData) {
        JSONObject jsonObject = parseJsData(jsData, "xviewGetAppCache");
        if (jsonObject == null) return;
        if (!TextUtils.isEmpty(jsonObject.optString("callback"))) {
            xViewGetAppCache();
        } else {
            jsDataException(jsData, "xviewGetAppCache");
        }
    }

    @JavascriptInterface
    public void xviewAppVersion(String jsData) {
        JSONObject jsonObject = parseJsData(jsData, "xviewAppVersion");
        if (jsonObject == null) return;
        if (!TextUtils.isEmpty(jsonObject.optString("callback"))) {
            xViewAppVersion();
        } else {
            jsDataException(jsData, "xviewAppVersion");
        }
    }

    @JavascriptInterface
    public void xviewCallPhone(String jsData) {
        JSONObject jsonObject = parseJsData(jsData, "xviewCallPhone");
        if (jsonObject == null) return;
        if (!TextUtils.isEmpty(jsonObject.optString("tel"))) {
            xViewCallPhone(jsonObject.optString("tel"));
        } else {
            jsDataException(jsData, "xviewCallPhone");
        }
    }


    @JavascriptInterface
    public void xviewGetAddressBook(String jsData) {
        // Parsing is done only to record the callback; the contacts request goes ahead even when
        // the JSON is invalid.
        parseJsData(jsData, "xviewGetAddressBook");
        xViewGetContact();
    }

    @JavascriptInterface
    public void xviewExitApp(String jsData) {
        JSONObject jsonObject = parseJsData(jsData, "xviewExitApp");
        if (jsonObject == null) return;
        // The "type" string is passed through unchecked; an empty or missing type becomes "".
        TaskHelper.xViewExitApp((Activity) context, jsonObject.optString("type"));
    }

    @JavascriptInterface
    public void xviewUploadImage(String jsData) {
        JSONObject jsonObject = parseJsData(jsData, "xviewUploadImage");
        if (jsonObject == null) return;
        // The presence test uses the string form, then optInt converts it; a non-numeric value
        // such as "many" passes the test and becomes 1.
        if (!TextUtils.isEmpty(jsonObject.optString("maxnumber"))) {
            int num = jsonObject.optInt("maxnumber", 1);
            xViewUploadImage(num);
        } else {
            jsDataException(jsData, "xviewUploadImage");
        }
    }

    @JavascriptInterface
    public void xviewPushWeb(String jsData) {
        JSONObject jsonObject = parseJsData(jsData, "xviewPushWeb");
        if (jsonObject == null) return;
        // Either field is enough to pass, so a call with only a url reaches xViewJumpHtml5Page
        // with type "", which matches neither branch and does nothing.
        if (!TextUtils.isEmpty(jsonObject.optString("type")) || !TextUtils.isEmpty(jsonObject.optString("url"))) {
            xViewJumpHtml5Page(jsonObject.optString("type"), jsonObject.optString("url"));
        } else {
            jsDataException(jsData, "xviewPushWeb");
        }
    }

    @JavascriptInterface
    public void xviewUpdateApp(String jsData) {
        JSONObject jsonObject = parseJsData(jsData, "xviewUpdateApp");
        if (jsonObject == null) return;
        if (!TextUtils.isEmpty(jsonObject.optString("url"))) {
            // The update check receives the url as given; the result is handled inside UpdateTask,
            // not through a callback here.
            UpdateTask.check(context, jsonObject.optString("url"));
        } else {
            jsDataException(jsData, "xviewUpdateApp");
        }
    }


    @JavascriptInterface
    public void chooserFile(String jsData) {
        // The raw JSON string, not the parsed object, is what the chooser receives; the chosen
        // file comes back through onFileResult.
        parseJsData(jsData, "chooserFile");
        TaskHelper.xViewChooserFileType((Activity) context, jsData, false);
    }


    @JavascriptInterface
    public void xviewScanBarcode(String jsData) {
        JSONObject jsonObject = parseJsData(jsData, "xviewScanBarcode");
        if (jsonObject == null) return;
        if (!TextUtils.isEmpty(jsonObject.optString("callback"))) {
            xViewScanBarcode(jsonObject.optString("callback"));
        } else {
            jsDataException(jsData, "xviewScanBarcode");
        }
    }


    @JavascriptInterface
    public void xviewRecordVideo(String jsData) {
        JSONObject jsonObject = parseJsData(jsData, "xviewRecordVideo");
        if (jsonObject == null) return;
        // A non-numeric "time" passes the presence test and becomes 10. Values outside 3 to 30 are
        // also reset to 10, so 45 becomes 10 while 3 and 30 are kept.
        if (!TextUtils.isEmpty(jsonObject.optString("time"))) {
            int time = jsonObject.optInt("time", 10);
            if (time < 3 || time > 30) time = 10;
            xViewRecordVideo("", time);
        } else {
            jsDataException(jsData, "xviewRecordVideo");
        }
    }

    @JavascriptInterface
    public void xviewRecordAudio(String jsData) {
        JSONObject jsonObject = parseJsData(jsData, "xviewRecordAudio");
        if (jsonObject == null) return;
        if (!TextUtils.isEmpty(jsonObject.optString("time"))) {
            // Unlike video there is no range check, so any integer, including 0 or a negative one,
            // is passed on as the maximum recording time.
            int time = jsonObject.optInt("time", 60);
            xViewRecordAudio(time);
        } else {
            jsDataException(jsData, "xviewRecordAudio");
        }
    }


    @JavascriptInterface
    public void xviewCreatShareImage(String jsName, String jsData) {
        // The callback name is stored before decoding, and the page is called back only when the
        // decoded file is recognised as an image; otherwise it gets no reply.
        sMapJsName.put(XVIEW_CREAT_SHARE_IMAGE, jsName);
        String filePath = ImageUtils.base64ToFile(jsData);
        if (ImageUtils.isImage(filePath)) {
            callBackJsByAndroid(sMapJsName.get(XVIEW_CREAT_SHARE_IMAGE), putReturnJsData("0", filePath, "图片生成成功"));
        }
    }


    /**
     * 实时获取地址坐标
     *
     * @param timeOut
     * @param refreshTime
     * @param locationUrl
     */
    private void xViewKeepGetLocation(final long timeOut, final long refreshTime, final String locationUrl, final String userToken) {
        // Uses the same request code 2 and permission set as xViewGetLocation. On grant, tracking
        // reports its start and stop through handlerHolder as messages 44 and 54.
        MPermissionUtils.requestPermissionsResult((Activity) context, 2, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, new MPermissionUtils.OnPermissionListener() {
            @Override
            public void onPermissionGranted() {
                TaskHelper.xViewKeepLocation(context, timeOut, refreshTime, locationUrl, userToken, handlerHolder);
            }

            @Override
            public void onPermissionDenied() {
                MPermissionUtils.showTipsDialog(context);
            }
        });
    }


    /**
     * 初始化播放服务
     */
    private void startMusicService() {
        // Empties the list when it already has entries, otherwise creates a new one.
        if (mMusic_list != null && mMusic_list.size() > 0) mMusic_list.clear();
        else mMusic_list = new ArrayList<>();
        Mp3Info mp3Info = new Mp3Info();
        mp3Info.setUrl(musicUrl);
        mMusic_list.add(mp3Info);

        Intent musicService = new Intent();
        musicService.setClass(context, MusicService.class);
        // The service gets the one-track list, a Messenger wrapping handlerHolder so its messages
        // arrive in handlerMessage, and start position 0.
        musicService.putParcelableArrayListExtra("music_list", (ArrayList<? extends Parcelable>) mMusic_list);
        musicService.putExtra("messenger", new Messenger(handlerHolder));
        musicService.putExtra("music_current_position", 0);
        context.startService(musicService);
    }

    /**
     * 发送播放控制广播
     *
     * @param action
     */
    private void sendBroadcastMusicAction(String action, int position) {
        // Sends an implicit broadcast; every caller passes position 0.
        Intent intent = new Intent();
        intent.putExtra("position", position);
        intent.setAction(action);
        context.sendBroadcast(intent);
    }

    @JavascriptInterface
    public void xviewPlayAudio(String jsData) {
        JSONObject jsonObject = parseJsData(jsData, "xviewPlayAudio");
        if (jsonObject == null) return;
        if (!TextUtils.isEmpty(jsonObject.optString("state")) && !TextUtils.isEmpty(jsonObject.optString("url"))) {
            playAudio(jsonObject);
        } else {
            jsDataException(jsData, "xviewPlayAudio");
        }
    }

    private void playAudio(JSONObject jsonObject) {
        MLogUtils.d("xviewPlayAudio", jsonObject.toString());
        String mp3Url = jsonObject.optString("url");
        String musicState = jsonObject.optString("state");
        // Same URL: "play" and "pause" act only when they would change mIsPlaying, and any other
        // state stops playback and clears musicUrl, so the next call for that URL restarts the
        // service.
        if (musicUrl.equals(mp3Url)) {
            switch (musicState) {
                case "play":
                    if (!mIsPlaying) {
                        sendBroadcastMusicAction("com.example.musicplayer.play", 0);
                    }
                    break;
                case "pause":
                    if (mIsPlaying) {
                        sendBroadcastMusicAction("com.example.musicplayer.pause", 0);
                    }
                    break;
                default:
                    musicUrl = "";
                    mIsPlaying = false;
                    sendBroadcastMusicAction("com.example.musicplayer.stop", 0);
                    break;
            }
        } else {
            // A new URL restarts the service whatever the state value is, so
            // {"state":"pause","url":B} while A plays starts B.
            musicUrl = mp3Url;
            startMusicService();
        }
    }


    /**
     * 上传文件
     *
     * @param jsData
     */
    @JavascriptInterface
    public void xviewUploadFile(String jsData) {
        final JSONObject jsonObject = parseJsData(jsData, "xviewUploadFile");
        if (jsonObject == null) return;
        // Both callback and url are required.
        if (StringUtils.isEmptyJSONObjectKey(jsonObject, "callback", "url")) {
            jsDataException(jsData, "xviewUploadFile");
            return;
        }
        final String url = jsonObject.optString("url");
        // A missing or non-array "file_path" makes jsonArray null; the length() call then throws
        // inside the try and is reported as a data error.
        final JSONArray jsonArray = jsonObject.optJSONArray("file_path");
        try {
            // The map starts as every top-level key of the request, including callback and url, so
            // all of them are sent with the upload alongside the file entries.
            final Map<String, Object> map = JsonUtil.parseJson2Map(jsData);
            // only the app's own files (records, share images, picked copies) may be sent
            String folder = new File(Environment.getExternalStorageDirectory(), context.getPackageName()).getCanonicalPath() + File.separator;
            for (int i = 0; i < jsonArray.length(); i++) {
                File file = new File(jsonArray.optString(i));
                // One path outside the folder aborts the whole request before anything is sent.
                if (!file.getCanonicalPath().startsWith(folder)) {
                    jsDataException(jsData, "xviewUploadFile");
                    return;
                }
                // Files are added under the keys file0, file1, and so on, in array order.
                map.put("file" + i, file);
            }
            // Bridge methods run on the WebView's bridge thread, so the request is started through
            // the handler instead of directly from here.
            handlerHolder.post(new Runnable() {
                @Override
                public void run() {
                    uploadFile(url, map, jsonObject.optString("callback"));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            jsDataException(jsData, "xviewUploadFile");
        }
    }

    private void uploadFile(String url, Map<String, Object> map, final String jsName) {
        // The what value is always 1. The page gets the server response with code "0" on success,
        // or code "-1" with the failure message.
        HttpClient.newInstance().uploadFile(context, 1, url, map, String.class, new HttpListener<String>() {
            @Override
            protected void onSucceed(int what, String response) {
                callBackJsByAndroid(jsName, putReturnJsData("0", response, "success"));
            }

            @Override
            protected void onFailed(int what, String message) {
                callBackJsByAndroid(jsName, putReturnJsData("-1", "", message));
            }

            @Override
            protected void onFinished(int what, String data) {
            }
        });
    }

    private void xViewLoginSharePay(String jsName, String type, JSONObject jsonObject) {
        // The social API is rebuilt on every call and stored, so onActivityResult forwards results
        // to the instance created most recently.
        Map<String, String> map = JsonUtil.json2Map(jsonObject);
        mSocialApi = XviewSocialApi.get(UIUtil.getContext());
        XviewApi xviewApi = new XviewApi((Activity) context, mSocialApi, mCallBackJSData);
        xviewApi.loginPayShare(type, map, jsName);
    }


    public void callbackThirdLogin(JSONObject data, final String js_name_type, final Map<String, String> map, String jsName, String message) {
        // login data and parameters may carry access tokens, so they are kept out of the log
        MLogUtils.d("callbackThirdLogin", "js_name_type" + js_name_type + "jsName" + jsName + "message" + message);
        try {
            String jsdata;
            // A null login result gives code "-1" with an empty object as data. Otherwise
            // unifiedThirdLogin merges the platform name, parameters and data into the data
            // string, which may throw JSONException.
            if (data == null) {
                jsdata = putReturnJsData("-1", "{}", message);
            } else {
                jsdata = putReturnJsData("0", TaskHelper.unifiedThirdLogin(js_name_type, map, data), message);
            }
            callBackJsByAndroid(jsName, jsdata);
        } catch (JSONException e) {
            e.printStackTrace();
            jsDataException(data.toString(), js_name_type);
        }
    }

    private void xViewCallPhone(final String number) {
        MPermissionUtils.requestPermissionsResult((Activity) context, AppConfig.PERMISSION_CALLPHONE, new String[]{Manifest.permission.CALL_PHONE}, new MPermissionUtils.OnPermissionListener() {
            @Override
            public void onPermissionGranted() {
                callPhone(number);
            }

            @SuppressLint("MissingPermission")
            private void callPhone(String number) {
                // ACTION_CALL places the call without further confirmation, which is why the
                // CALL_PHONE permission is requested first.
                Intent phoneIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
                context.startActivity(phoneIntent);
            }

            @Override
            public void onPermissionDenied() {
                MPermissionUtils.showTipsDialog(context);
            }
        });
    }

    /**
     * 获取地址坐标
     *
     * @param jsName
     */
    private void xViewGetLocation(final String jsName) {
        MPermissionUtils.requestPermissionsResult((Activity) context, 2, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, new MPermissionUtils.OnPermissionListener() {
            @Override
            public void onPermissionGranted() {
                // A new receiver is created for each request, bound to this request's callback
                // name, and replaces the field.
                myLocationReceiver = new MyLocationReceiver(mAndroidInterface, jsName);
                TaskHelper.xViewGetLocation(context, myLocationReceiver);
            }

            @Override
            public void onPermissionDenied() {
                MPermissionUtils.showTipsDialog(context);
            }
        });
    }

    private void xViewSetJPushAlias(String jpush) {
        // Setting passes the alias with the "setalias" action; cancelling passes an empty alias
        // with "deletealias".
        TagAliasOperatorHelper.onTagAliasAction(context, jpush, null, "setalias");
    }

    private void xViewCancelJPushAlias() {
        TagAliasOperatorHelper.onTagAliasAction(context, "", null, "deletealias");
    }

    private void xViewJumpQQChat(String qqNumber) {
        // The chat link is opened only when the messaging app's package is installed; otherwise a
        // toast is shown and the page gets no callback.
        if (AppUtils.checkApkExist(context, "com.tencent.mobileqq")) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=" + qqNumber + "&version=1")));
        } else {
            ToastUtil.show("QQ应用未能启动");
        }
    }

    private void xViewSaveImageToGallery(final String path, final String text) {
        MPermissionUtils.requestPermissionsResult((Activity) context, AppConfig.PERMISSION_SAVE_FILE, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new MPermissionUtils.OnPermissionListener() {
            @Override
            public void onPermissionGranted() {
                saveImageToGallery();
            }

            private void saveImageToGallery() {
                // onSucceed does nothing; the gallery insert and success toast happen in
                // onFinished, which receives the downloaded file's path.
                HttpClient.newInstance().downloadSingleFile(context, path, null, false, false, false, new HttpListener<String>() {
                    @Override
                    protected void onSucceed(int what, String response) {

                    }

                    @Override
                    protected void onFailed(int what, String message) {
                        ToastUtil.show("保存图片失败");
                    }

                    @Override
                    protected void onFinished(int what, String filePath) {
                        TaskHelper.xViewSaveImageToGallery(context, text, filePath);
                        ToastUtil.show("图片保存到相册成功");
                    }
                });
            }

            @Override
            public void onPermissionDenied() {
                MPermissionUtils.showTipsDialog(context);
            }
        });
    }

    private void xViewJumpHtml5Page(String type, String urlPath) {
        // "Web" opens the system browser, "App" opens CommonActivity with the url under "url_key"
        // and type 0, and any other type is ignored. The comparison is case-sensitive.
        if (type.equals("Web")) {
            TaskHelper.xViewJumpToBrowser((Activity) context, urlPath);
        } else if (type.equals("App")) {
            Bundle bundle = new Bundle();
            bundle.putString("url_key", urlPath);
            bundle.putInt("type_key", 0);
            CommonActivity.startActivity((Activity) context, bundle);
        }
    }

    private void xViewUploadImage(final int num) {
        MPermissionUtils.requestPermissionsResult((Activity) context, 3, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new MPermissionUtils.OnPermissionListener() {
            @Override
            public void onPermissionGranted() {
                // More than one image opens the multi-select picker with that limit; 1 or less
                // opens the single camera-or-photo flow. The result comes back through
                // photoChoose.
                if (num > 1) {
                    new ImageUploadTask().openCameraPhotos((Activity) context, num);
                } else {
                    new ImageUploadTask().openCameraPhoto((Activity) context);
                }
            }

            @Override
            public void onPermissionDenied() {
                MPermissionUtils.showTipsDialog(context);
            }
        });
    }

    private void compressImage(final List<String> photos) {
        // An empty selection produces no callback at all.
        if (photos.size() > 0) {
            Flowable.just(photos)
                    .observeOn(Schedulers.io())
                    .map(new Function<List<String>, List<File>>() {
                        @Override
                        public List<File> apply(@io.reactivex.annotations.NonNull List<String> list) throws Exception {
                            return Luban.with(context).load(list).get();
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<List<File>>() {
                        @Override
                        public void accept(@io.reactivex.annotations.NonNull List<File> list) throws Exception {
                            // The compressed files' absolute paths keep the same order as the
                            // selected paths.
                            String[] filePaths = new String[list.size()];
                            for (int i = 0; i < filePaths.length; i++) {
                                filePaths[i] = list.get(i).getAbsolutePath();
                            }
                            uploadImage(filePaths);
                        }

                        private void uploadImage(String[] paths) {
                            // The conversion runs on its own thread and delivers a JSON array,
                            // which the envelope embeds as an array.
                            new CovertFileThread(new CovertFileThread.JsChannelCallback() {
                                @Override
                                public void call(JSONArray value) {
                                    callBackJsByAndroid(sMapJsName.get("xviewUploadImage"), putReturnJsData("0", String.valueOf(value), "success"));
                                }
                            }, paths).start();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(@io.reactivex.annotations.NonNull Throwable e) throws Exception {
                            // Any compression error is reported to the same callback with code
                            // "-1" and the exception message.
                            callBackJsByAndroid(sMapJsName.get("xviewUploadImage"), putReturnJsData("-1", "", e.getMessage()));
                        }
                    });
        }
    }

    private void xViewScanBarcode(final String type) {
        MPermissionUtils.requestPermissionsResult((Activity) context, AppConfig.PERMISSION_SCANBARCODE, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new MPermissionUtils.OnPermissionListener() {
            @Override
            public void onPermissionGranted() {
                // The page's callback name is passed to the scanner as its type; the scanned text
                // returns through onQrCodeResult.
                QRCodeActivity.start((Activity) context, type);
            }

            @Override
            public void onPermissionDenied() {
                MPermissionUtils.showTipsDialog(context);
            }
        });
    }

    private void xViewRecordVideo(String type, final int time) {
        MPermissionUtils.requestPermissionsResult((Activity) context, AppConfig.PERMISSION_RECORD_VIDEO, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new MPermissionUtils.OnPermissionListener() {
            @Override
            public void onPermissionGranted() {
                // 12 and 11 are the local-video and camera request codes that onVideoResult
                // dispatches on; time is the maximum length already limited to 3 to 30.
                videoHelper().showVideoSource(12, 11).chooseVideoFromCamera(time);
            }

            @Override
            public void onPermissionDenied() {
                MPermissionUtils.showTipsDialog(context);
            }
        });
    }

    private VideoMessageHelper videoHelper() {
        if (videoMessageHelper == null) {
            initVideoMessageHelper();
        }
        return videoMessageHelper;
    }

    private void initVideoMessageHelper() {
        videoMessageHelper = new VideoMessageHelper((Activity) context, new VideoMessageHelper.VideoMessageHelperListener() {
            @Override
            public void onVideoPicked(String videoFilePath) {
                File convertedFile = new File(videoFilePath);
                if (convertedFile.exists()) {
                    // The size in whole KB uses integer division, so the test amounts to under 10
                    // KB, i.e. fewer than 10240 bytes. A file of 9000 bytes gives kb 8 and is
                    // deleted and rejected; 20000 bytes gives kb 19 and is accepted.
                    int b = (int) convertedFile.length();
                    int kb = b / 1024;
                    if (kb / 1024.0f <= 1 && kb < 10) {// 小于10k
                        FileUtils.deleteFile(convertedFile);
                        callBackJsByAndroid(sMapJsName.get("xviewRecordVideo"), putReturnJsData("-1", "", "视频文件太小无法使用"));
                    } else {
                        RecordVideoModel recordVideoModel = new RecordVideoModel();
                        Bitmap videoImage = ImageUtils.getLocalVideoThumbnail(videoFilePath);
                        String imageBase64 = ImageUtils.bitmapToBase64String(videoImage);
                        recordVideoModel.file_path_video = videoFilePath;
                        recordVideoModel.imagebase64 = "data:image/png;base64," + imageBase64;
                        // The thumbnail is saved next to the write path with ".mp4" replaced by
                        // ".png". file_path_image is set only when the save succeeds, while the
                        // base64 copy is always included.
                        String imageFilePath = StorageUtil.getWritePath(FileUtils.getFileName(videoFilePath).replace(".mp4", ".png"));
                        if (ImageUtils.save(videoImage, imageFilePath, Bitmap.CompressFormat.PNG)) {
                            recordVideoModel.file_path_image = imageFilePath;
                        }
                        try {
                            callBackJsByAndroid(sMapJsName.get("xviewRecordVideo"), putReturnJsData("0", JsonUtil.parseObj2Json(recordVideoModel), "success"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Clearing the helper in finally means the next recording builds a new
                            // helper, even if the callback throws.
                            videoMessageHelper = null;
                        }
                    }
                }

            }

        });
    }

    private void xViewRecordAudio(final int time) {
        MPermissionUtils.requestPermissionsResult((Activity) context, AppConfig.PERMISSION_RECORD_AUDIO, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new MPermissionUtils.OnPermissionListener() {
            @Override
            public void onPermissionGranted() {
                // Posted through handlerHolder so that building the dialog runs on that handler's
                // thread instead of inside the permission callback.
                handlerHolder.post(new Runnable() {
                    @Override
                    public void run() {
                        recordAudio(time);
                    }
                });
            }

            @Override
            public void onPermissionDenied() {
                MPermissionUtils.showTipsDialog(context);
            }
        });
    }

    private void recordAudio(final int time) {
        ViewGroup viewRecordAudio = (ViewGroup) View.inflate(context, R.layout.view_record_audio, null);
        // The custom view is shown centred without a shadow. The close button dismisses it without
        // any callback, so the page hears nothing when recording is cancelled.
        ConfigBean bean = StyledDialog.buildCustom(viewRecordAudio, Gravity.CENTER).setHasShadow(false);
        final Dialog dialog = bean.show();
        AudioRecordButton mEmTvBtn = viewRecordAudio.findViewById(R.id.em_tv_btn);
        // The time from the page becomes the button's maximum recording length.
        mEmTvBtn.setMaxRecordTime(time);
        viewRecordAudio.findViewById(R.id.btn_close_record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) dialog.dismiss();
            }
        });
        mEmTvBtn.setHasRecordPromission(true);
        mEmTvBtn.setAudioFinishRecorderListener(new AudioRecordButton.AudioFinishRecorderListener() {
            @Override
            public void onFinished(float seconds, String filePath) {
                Record recordModel = new Record();
                // The Record model rounds down and uses at least 1 second (0.4 becomes 1), while
                // the JSON sent to the page keeps the raw float seconds.
                recordModel.setSecond((int)seconds <= 0 ? 1 : (int)seconds);
                recordModel.setPath(filePath);
                recordModel.setPlayed(false);
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("time", seconds);
                    jsonObject.put("file_path_audio", filePath);
                    callBackJsByAndroid(sMapJsName.get("xviewRecordAudio"), putReturnJsData("0", String.valueOf(jsonObject), "success"));
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // The dialog is closed even if building the JSON fails, in which case the page
                    // gets no callback.
                    if (dialog != null) dialog.dismiss();
                }
            }
        });
    }

    private void xViewGetAppCache() {
        try {
            // The cache size string is sent as is, without the envelope, and on failure the
            // exception message is sent to the same callback.
            callBackJsByAndroid(sMapJsName.get("xviewGetAppCache"), CleanCacheUtil.getCacheSize(context.getCacheDir()));
        } catch (Exception e) {
            e.printStackTrace();
            callBackJsByAndroid(sMapJsName.get("xviewGetAppCache"), e.getMessage());
        }
    }

    private void xViewAppVersion() {
        // Sends the app information string from UpdateTask as is, without the envelope.
        callBackJsByAndroid(sMapJsName.get("xviewAppVersion"), UpdateTask.getAppInfo(context));
    }

    private void xViewGetContact() {
        MPermissionUtils.requestPermissionsResult((Activity) context, AppConfig.PERMISSION_RECORD_READ_CONTACTS, new String[]{Manifest.permission.READ_CONTACTS}, new MPermissionUtils.OnPermissionListener() {
            @Override
            public void onPermissionGranted() {
                try {
                    // The address book list is turned into JSON, and the envelope embeds it as
                    // data with code "0".
                    callBackJsByAndroid(sMapJsName.get("xviewGetAddressBook"), putReturnJsData("0", JsonUtil.list2Json(TaskHelper.xViewGetAddressBook(context)), "success"));
                } catch (Exception e) {
                    e.printStackTrace();
                    jsDataException(putReturnJsData("-1", "", e.getMessage()), sMapJsName.get("xviewGetAddressBook"));
                }
            }

            @Override
            public void onPermissionDenied() {
                MPermissionUtils.showTipsDialog(context);
            }
        });
    }

    @Override
    public void handlerMessage(Message msg) {
        switch (msg.what) {
            case 3:// 播放状态变化
                // msg.obj must be a Boolean; the page is told "play" or "pause" through
                // refreshMusicUI.
                mIsPlaying = (boolean) msg.obj;
                if (mIsPlaying) {
                    refreshMusicUI("play");
                } else {
                    refreshMusicUI("pause");
                }
                break;
            case 4:
                sendBroadcastMusicAction("com.example.musicplayer.listitem", 0);
                break;
            case 44:// 持续定位启动成功
                // Tracking start and stop are both reported to the callback stored by
                // xviewOpenKeepLocation, with codes "0" and "-1".
                callBackJsByAndroid(sMapJsName.get("xviewOpenKeepLocation"), putReturnJsData("0", "持续定位启动成功", "success"));
                break;
            case 54:// 持续定位关闭
                callBackJsByAndroid(sMapJsName.get("xviewOpenKeepLocation"), putReturnJsData("-1", "持续定位关闭", "持续定位服务已关闭"));
                break;
        }
    }

    private void refreshMusicUI(String playing) {
        MLogUtils.d("xviewPlayAudio", playing);
        // The state word is not JSON, so it is stored in the envelope as a plain string, e.g.
        // {"data":"play","code":"0",...}.
        callBackJsByAndroid(sMapJsName.get("xviewPlayAudio"), putReturnJsData("0", playing, "服务播放状态"));
    }
}
