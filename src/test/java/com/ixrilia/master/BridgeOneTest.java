/*
 * Robolectric tests for the WebViewJavaScriptFunction bridge, driven through a host activity that
 * Host's started() builds. Each test calls xview methods with loose JSON arguments and checks the
 * effects: callbacks recorded through arg, js and count, toasts, started activities and services,
 * registered receivers, preferences, files and HTTP requests to the local server from serve(). The
 * static helpers here drain Robolectric's queues, so each call sees only what happened since the
 * previous one.
 */
package com.ixrilia.master;

import static android.Manifest.permission.*;
import static com.ixrilia.master.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.ixrilia.master.task.TaskHelper;
import com.ixrilia.master.task.amap.KeepLocationService;
import com.ixrilia.master.task.x5webview.WebViewJavaScriptFunction;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BridgeOneTest {
    /** Every activity started since the last call, as "action data;". */
    static String opened(Host h) {
        String s = "";
        // Draining the queue means a second call returns only newer starts, and "" when there were
        // none.
        for (Intent i; (i = shadowOf(h.activity).getNextStartedActivity()) != null; ) s += i.getAction() + " " + i.getData() + ";";
        return s;
    }

    static LocationManager lm() {
        return app().getSystemService(LocationManager.class);
    }

    static void fix() {
        // Every fix reports 30.5, 114.25 with the current time, so callbacks can be matched
        // against those exact numbers.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(30.5);
        l.setLongitude(114.25);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm()).simulateLocation(l);
    }

    /** Answers the activity's permission request, as the system would. */
    static void answer(Host h, int result) {
        // Robolectric records a permission request as a started-for-result intent carrying the
        // requested names. Each result is filled with the same value: 0 grants and -1 denies. The
        // -1 passed to receiveResult is RESULT_OK.
        Intent req = shadowOf(h.activity).getNextStartedActivityForResult().intent;
        String[] asked = req.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[asked.length];
        Arrays.fill(results, result);
        shadowOf(h.activity).receiveResult(req, -1, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    @Test
    public void loginGivesTheUnifiedUserAndPayShareAnswerNot() throws Exception {
        WebViewJavaScriptFunction x = started().xview();
        // Each of the three login types answers through a callback named after the type.
        for (String t : new String[]{"weixinLogin", "qqLogin", "weiboLogin"}) {
            x.xviewLoginPayShare("{callback:" + t + ",type:" + t + ",data:{nickname:N,avatar:A}}");
            JSONObject a = arg(t), u = a.getJSONObject("data");
            assertEquals("0", a.get("code"));
            // openid and access_token must be non-empty. Removing them leaves only the fields
            // compared exactly below, with gender defaulting to "0".
            assertFalse(u.remove("openid").equals("") || u.remove("access_token").equals(""));
            assertEquals("{\"type\":\"" + t + "\",\"nickname\":\"N\",\"avatar\":\"A\",\"gender\":\"0\"}", u.toString());
        }
        // Pay and share answer without completing: pay gives code "-1" with the type as data.
        x.xviewLoginPayShare("{callback:pay,type:weixinPay}");
        assertEquals("{\"code\":\"-1\",\"data\":\"weixinPay\",\"message\":\"未支付\"}", arg("pay").toString());
        x.xviewLoginPayShare("{callback:share,type:weixinShare}");
        assertEquals("未分享", arg("share").get("message"));
    }

    @Test
    public void unifiedThirdLoginReadsEachProvidersFields() throws Exception {
        Map<String, String> m = new HashMap<>();
        m.put("openid", "o");
        m.put("access_token", "t");
        // Fields are mapped per provider. For WeChat, headimgurl becomes avatar and sex 2 becomes
        // gender "2". The key order is type, openid, access_token, nickname, avatar, gender.
        String wx = TaskHelper.unifiedThirdLogin("weixinLogin", m, new JSONObject("{nickname:W,headimgurl:h,sex:2}"));
        assertEquals("{\"type\":\"weixinLogin\",\"openid\":\"o\",\"access_token\":\"t\",\"nickname\":\"W\",\"avatar\":\"h\",\"gender\":\"2\"}", wx);
        // For QQ, figureurl_qq_2 becomes avatar and the gender text 男 becomes "1"; for Weibo,
        // screen_name, avatar_large and gender f give "2".
        assertTrue(TaskHelper.unifiedThirdLogin("qqLogin", m, new JSONObject("{nickname:Q,figureurl_qq_2:q,gender:男}")).endsWith("\"Q\",\"avatar\":\"q\",\"gender\":\"1\"}"));
        assertTrue(TaskHelper.unifiedThirdLogin("weiboLogin", m, new JSONObject("{screen_name:B,avatar_large:b,gender:f}")).endsWith("\"B\",\"avatar\":\"b\",\"gender\":\"2\"}"));
    }

    @Test
    public void pushAliasIsSetAndCancelled() {
        WebViewJavaScriptFunction x = started().xview();
        // The alias lives under "alias" in the "push_client" preferences, and cancelling removes
        // the key entirely.
        SharedPreferences push = app().getSharedPreferences("push_client", 0);
        x.xviewSetJPushAlias("{alias:u7}");
        assertEquals("u7", push.getString("alias", null));
        x.xviewCancelJPushAlias();
        assertFalse(push.contains("alias"));
    }

    @Test
    public void pushQQOpensTheChatOnlyWhenQQIsInstalled() {
        Host h = started();
        h.xview().xviewPushQQ("{qq:123}");
        // The toast is posted to the main looper rather than shown at once, so the test waits
        // before checking it.
        settle(50);
        assertTrue(ShadowToast.showedToast("QQ应用未能启动"));
        assertEquals("", opened(h));
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        // Once the QQ package is installed, the same call opens the mqqwpa chat link with uin
        // taken from the qq field.
        shadowOf(app().getPackageManager()).installPackage(qq);
        h.xview().xviewPushQQ("{qq:123}");
        assertEquals("android.intent.action.VIEW mqqwpa://im/chat?chat_type=wpa&uin=123&version=1;", opened(h));
    }

    @Test
    public void saveImageToGalleryDownloadsIntoPicturesOrToastsTheFailure() throws Exception {
        serve();
        // The server answers /img/cat.png with three bytes. /img/dog.png is never registered,
        // which gives the failure path below.
        answers.put("/img/cat.png", new Object[]{200, new byte[]{1, 2, 3}});
        WebViewJavaScriptFunction x = started().xview();
        x.xviewSaveImageToGallery("{url:'" + url("/img/cat.png") + "'}");
        await(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("图片保存到相册成功", ShadowToast.getTextOfLatestToast());
        // The file is named after the URL's last segment, placed in public Pictures, and handed to
        // the media scanner.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "cat.png");
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(saved.toPath()));
        assertEquals("[" + saved + "]", ShadowMediaScannerConnection.getSavedPaths().toString());
        x.xviewSaveImageToGallery("{url:'" + url("/img/dog.png") + "'}");
        await(() -> ShadowToast.shownToastCount() == 2);
        // The extra wait and the count of 2 confirm that a failed save shows exactly one toast.
        settle(100);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("保存图片失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void textGoesToTheClipboard() {
        started().xview().xviewTextToClipboard("{text:'hello 1'}");
        assertEquals("hello 1", app().getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
    }

    @Test
    public void locationGivesOneFixAndTheReceiverGoesOnDestroy() throws Exception {
        Host h = started();
        h.xview().xviewLocation("{callback:loc}");
        fix();
        // The callback data carries the simulated fix's coordinates.
        assertEquals("{\"latitude\":30.5,\"longitude\":114.25}", arg("loc").get("data").toString());
        fix();
        settle(100);
        // A second fix adds no call, so the location is reported only once per request.
        assertEquals(1, count("loc"));
        assertEquals(1, shadowOf(app()).getRegisteredReceivers().size());
        h.controller.pause().stop().destroy();
        // While the request is active exactly one receiver is registered, and destroying the
        // activity unregisters it.
        assertTrue(shadowOf(app()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void keepLocationPostsEachFixAndTellsStartAndStop() throws Exception {
        serve();
        Host h = started();
        h.xview().xviewOpenKeepLocation("{callback:keep,timeOut:20000,refreshTime:1000,userToken:tk,locationUrl:'" + url("/loc") + "'}");
        Intent i = shadowOf(app()).getNextStartedService();
        // Robolectric only records startService, so the test builds and starts the service itself
        // from the recorded intent.
        ServiceController<KeepLocationService> s = Robolectric.buildService(KeepLocationService.class, i).create().startCommand(0, 1);
        assertEquals("0", arg("keep").get("code"));
        // The refreshTime of 1000 ms becomes the interval of the GPS request.
        assertEquals(1000, shadowOf(lm()).getLegacyLocationRequests("gps").get(0).getIntervalMillis());
        fix();
        await(() -> requests.stream().anyMatch(r -> r.startsWith("POST")));
        String post = requests.stream().filter(r -> r.startsWith("POST")).findFirst().get();
        // The lookaheads accept the form fields in any order in the posted request.
        assertTrue(post, post.matches("POST /loc (?=.*userToken=tk)(?=.*latitude=30.5)(?=.*longitude=114.25).*"));
        h.xview().xviewStopKeepLocation();
        assertEquals(i.getComponent(), shadowOf(app()).getNextStoppedService().getComponent());
        s.destroy();
        // Destroying the stopped service sends code "-1" to the callback and removes every
        // location listener.
        assertEquals("-1", arg("keep").get("code"));
        assertTrue(shadowOf(lm()).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void cleanCacheEmptiesItAndGetAppCacheGivesItsSize() throws Exception {
        File f = new File(app().getCacheDir(), "d/a.bin");
        f.getParentFile().mkdirs();
        // 1536 bytes inside a subfolder; the recursive size gives 1536/1024 = 1.5, reported as
        // '1.50KB'.
        Files.write(f.toPath(), new byte[1536]);
        WebViewJavaScriptFunction x = started().xview();
        x.xviewGetAppCache("{callback:size}");
        assertEquals("size('1.50KB')", js("size"));
        x.xviewCleanCache();
        settle(50);
        assertTrue(ShadowToast.showedToast("缓存清除成功"));
        // The subfolder d is removed too, and afterwards the size reads '0B'.
        assertEquals(0, app().getCacheDir().list().length);
        x.xviewGetAppCache("{callback:size2}");
        assertEquals("size2('0B')", js("size2"));
    }

    @Test
    public void appVersionComesBack() throws Exception {
        started().xview().xviewAppVersion("{callback:v}");
        // The callback receives getAppInfo's JSON as a quoted string.
        assertEquals("v('{\"versionName\":\"1.0\",\"versionCode\":1}')", js("v"));
    }

    @Test
    public void callPhoneCallsOnceGrantedAndRefusedShowsTheTips() {
        Host h = started();
        shadowOf(app()).denyPermissions(CALL_PHONE);
        h.xview().xviewCallPhone("{tel:10086}");
        // A denied CALL_PHONE shows the tips dialog instead of calling, and its positive button
        // opens this app's details in Settings.
        answer(h, -1);
        AlertDialog tips = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(tips.isShowing());
        assertFalse(opened(h).contains("CALL"));
        tips.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(50);
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS package:com.ixrilia.master;", opened(h));
        h.xview().xviewCallPhone("{tel:10086}");
        // When the request is granted, the call is placed to the tel: URI of the given number.
        answer(h, 0);
        assertTrue(opened(h).contains("android.intent.action.CALL tel:10086;"));
    }

    @Test
    public void addressBookGivesEachNameAndPhoneOnce() throws Exception {
        RoboCursor c = new RoboCursor();
        c.setColumnNames(Arrays.asList(Phone.DISPLAY_NAME, Phone.NUMBER));
        // The third row repeats the first, name and phone alike, and is dropped. Ann with a
        // different phone is kept, and row order is preserved.
        c.setResults(new Object[][]{{"Ann", "1"}, {"Bob", "2"}, {"Ann", "1"}, {"Ann", "3"}});
        shadowOf(app().getContentResolver()).setCursor(Phone.CONTENT_URI, c);
        started().xview().xviewGetAddressBook("{callback:book}");
        assertEquals("[{\"name\":\"Ann\",\"phone\":\"1\"},{\"name\":\"Bob\",\"phone\":\"2\"},{\"name\":\"Ann\",\"phone\":\"3\"}]",
                arg("book").get("data").toString());
    }

    @Test
    public void refusedContactsAndLocationShowTheTipsAndDoNothing() {
        Host h = started();
        shadowOf(app()).denyPermissions(READ_CONTACTS, ACCESS_FINE_LOCATION);
        h.xview().xviewGetAddressBook("{callback:book}");
        answer(h, -1);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Dismissing the first dialog means the later isShowing check proves that a new dialog
        // appeared.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        h.xview().xviewLocation("{callback:loc}");
        answer(h, -1);
        h.xview().xviewOpenKeepLocation("{callback:keep,timeOut:1,refreshTime:1,userToken:t,locationUrl:u}");
        answer(h, -1);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(shadowOf(app()).getRegisteredReceivers().isEmpty());
        assertNull(shadowOf(app()).getNextStartedService());
        settle(100);
        // None of the three refused requests may call its callback.
        assertFalse(String.valueOf(JsRecorder.calls), JsRecorder.calls.stream().anyMatch(s -> s.matches("(book|loc|keep)\\(.*")));
        h.controller.pause().stop().destroy();
    }

    @Test
    public void exitAppFinishes() {
        Host h = started();
        h.xview().xviewExitApp("{}");
        assertTrue(h.activity.isFinishing());
    }

    @Test
    public void missingFieldsCallXviewException() throws Exception {
        Host h = started();
        String[] calls = {"xviewLoginPayShare", "xviewSetJPushAlias", "xviewPushQQ", "xviewSaveImageToGallery", "xviewTextToClipboard",
                "xviewLocation", "xviewOpenKeepLocation", "xviewGetAppCache", "xviewAppVersion", "xviewCallPhone"};
        for (String m : calls) {
            // Keep location is given every field except userToken, and every other method gets
            // "{}". Each must report its name with the data-error text through xviewException.
            WebViewJavaScriptFunction.class.getMethod(m, String.class).invoke(h.xview(), m.equals("xviewOpenKeepLocation")
                    ? "{callback:k,timeOut:1,refreshTime:1,locationUrl:u}" : "{}");
            assertTrue(m, js("xviewException").startsWith("xviewException('" + m + " 数据异常"));
        }
        for (java.lang.reflect.Method m : WebViewJavaScriptFunction.class.getMethods()) {
            if (m.getName().startsWith("xview") && m.getParameterCount() == 1) {
                // "[" is not valid JSON, so every public single-argument xview method must report
                // it, echoing the data after "data = ".
                m.invoke(h.xview(), "[");
                assertTrue(m.getName(), js("xviewException").startsWith("xviewException('" + m.getName() + " 数据异常 data = ["));
            }
        }
        // No bad call may start a service or an activity.
        assertNull(shadowOf(app()).getNextStartedService());
        assertEquals("", opened(h));
    }
}
