/*
 * Exercises the app's screens as a user meets them: the splash ad drawn from a cached picture and
 * from the server's answer, the dialogs after refused permissions, the back key, push messages
 * arriving in a new intent, and the web screen of CommonActivity. State passes between launches
 * through SharedPreferences, files in external storage and Host's static answers map, which
 * tearDown empties after each test along with Glide's singleton.
 */
package com.ixrilia.master;

import static android.view.KeyEvent.KEYCODE_BACK;
import static com.ixrilia.master.util.SharedPreferencesUtil.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.graphics.Bitmap;
import android.os.*;
import android.view.*;
import android.widget.*;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.*;

import java.io.*;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * One back-key press, reused for every onKeyDown call.
     */
    static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KEYCODE_BACK);

    @After
    public void tearDown() throws Exception {
        Host.answers.clear();
        // Glide's tearDown is private and static, hence reflection with a null target; it keeps a
        // Glide instance from one test reaching the next.
        Method m = Glide.class.getDeclaredMethod("tearDown");
        m.setAccessible(true);
        m.invoke(null);
    }

    /**
     * The folder where the ad picture is cached; splash("") is the folder itself.
     */
    static File splash(String name) {
        return new File(Environment.getExternalStorageDirectory(), "com.ixrilia.master/image/splash/" + name);
    }

    static View child(View group) {
        return ((ViewGroup) group).getChildAt(0);
    }

    static Button button(int which) {
        return ShadowAlertDialog.getLatestAlertDialog().getButton(which);
    }

    @Test
    public void cachedAdShowsSkipsAndOpensLink() throws Exception {
        // Marks the guide as already shown, using the key as spelled; the link saved here is the
        // one a tap on the picture must open.
        saveBoolean("is_usre_guide_showed", true);
        saveInt("splash_time", 1);
        saveString("splash_link", "http://127.0.0.1/ad");
        splash("").mkdirs();
        // A 9x9 PNG in the cache folder is what the splash displays before any server answer.
        try (OutputStream out = new FileOutputStream(splash("a.png"))) {
            Bitmap.createBitmap(9, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MainActivity a = Host.started().activity;
        TextView time = a.findViewById(R.id.ad_time_tv);
        ImageView img = a.findViewById(R.id.img_splash);
        View splash = a.findViewById(R.id.layout_splash);
        Host.await(() -> time.getVisibility() == View.VISIBLE);
        assertTrue(img.getDrawable() instanceof GlideDrawable);
        // Even though splash_time was saved as 1, the countdown starts at 3s and shows 1s after
        // 2.5 s of looper time, with the splash still visible.
        assertEquals("3s", time.getText().toString());
        Host.settle(2500);
        assertEquals("1s", time.getText().toString());
        assertEquals(View.VISIBLE, splash.getVisibility());
        // Tapping the timer skips the ad at once.
        time.performClick();
        Host.settle(200);
        assertEquals(View.GONE, splash.getVisibility());
        img.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(CommonActivity.class.getName(), next.getComponent().getClassName());
        Bundle extra = next.getBundleExtra(CommonActivity.HTML5_KEY);
        // A tap on the picture opens CommonActivity with type 0 and the saved link.
        assertEquals(0, extra.getInt(CommonActivity.TYPE_KEY, -1));
        assertEquals("http://127.0.0.1/ad", extra.getString("url_key"));
    }

    @Test
    public void adAnswerIsStoredOnlyWithData() throws Exception {
        Host.serve();
        // An answer of {} carries no data, so nothing may be stored: splash_code keeps its default
        // of -1 and no link is saved, even after a further second.
        Host.answers.put("/splash", new Object[]{200, "{}"});
        Host.started();
        Host.await(() -> !Host.requests.isEmpty());
        Host.settle(1000);
        assertEquals(-1, getInt("splash_code", -1));
        assertNull(getString("splash_link", null));
        // With data, the picture is downloaded into the cache as b.png (300 bytes), time is saved
        // as splash_time and count as splash_code.
        Host.answers.put("/splash", new Object[]{200, "{\"data\":{\"pic\":\"" + Host.url("/p/b.png")
                + "\",\"isNew\":1,\"time\":5,\"count\":7,\"link\":\"http://l\"}}"});
        Host.answers.put("/p/b.png", new Object[]{200, new byte[300]});
        Host.started();
        Host.await(() -> splash("b.png").length() == 300);
        assertEquals(5, getInt("splash_time", 0));
        assertEquals(7, getInt("splash_code", 0));
        // gone.png has no answer, so its download gets a 404; the second of settling gives Host's
        // Rx error handler the chance to fail the test if that error goes unhandled.
        Host.answers.put("/splash", new Object[]{200, "{\"data\":{\"pic\":\"" + Host.url("/p/gone.png") + "\",\"isNew\":1}}"});
        Host.started();
        Host.await(() -> Host.requests.toString().contains("/p/gone.png"));
        Host.settle(1000);
    }

    @Test
    public void refusedPermissionsOfferSettings() {
        // Launches with no permission granted, so the activity asks for them.
        Host host = Host.launch();
        MainActivity a = host.activity;
        ShadowActivity shadow = shadowOf(a);
        PermissionsRequest asked = shadow.getLastRequestedPermission();
        // 0 is PERMISSION_GRANTED and -1 PERMISSION_DENIED; refusing only the third leads to a
        // toast and a dialog.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0, -1, 0, 0});
        assertTrue(ShadowToast.showedToast("请允许手机读写和存储权限才能使用此应用^_^"));
        button(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle(50);
        IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.intent.getAction());
        // Coming back from settings and resuming must ask again under a new request code.
        shadow.receiveResult(settings.intent, 0, null);
        host.controller.pause().resume();
        PermissionsRequest again = shadow.getLastRequestedPermission();
        assertNotEquals(asked.requestCode, again.requestCode);
        // Refusing again and choosing the negative button finishes the activity.
        a.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, new int[]{-1});
        button(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.settle(50);
        assertTrue(a.isFinishing());
    }

    @Test
    public void backTellsPageAndExitsOnSecondPress() {
        MainActivity a = Host.started().activity;
        // Every press returns true and tells the page; the first one only shows a toast.
        assertTrue(a.onKeyDown(KEYCODE_BACK, BACK));
        assertEquals("xviewWebBack()", Host.js("xviewWebBack"));
        assertTrue(ShadowToast.showedToast("再按一次退出程序"));
        // 2.2 s of real time rather than looper time; after it, the next press counts as a first
        // press again, with a second toast and no move to the back.
        Host.sleep(2200);
        a.onKeyDown(KEYCODE_BACK, BACK);
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(shadowOf(a).isTaskMovedToBack());
        // A press soon after the previous one moves the task to the back, and all three presses
        // reached the page.
        a.onKeyDown(KEYCODE_BACK, BACK);
        assertTrue(shadowOf(a).isTaskMovedToBack());
        assertEquals(3, Host.count("xviewWebBack"));
    }

    @Test
    public void pushMessageReachesPageOnce() {
        Host host = Host.started();
        // The message arrives in a new intent and reaches the page on resume, wrapped with code
        // "0" and message "success".
        host.controller.newIntent(new Intent().putExtra("JPUSH_MESSAGE", "{\"a\":1}")).pause().resume();
        assertEquals("xviewReceiveJPush('{\"data\":{\"a\":1},\"code\":\"0\",\"message\":\"success\"}')", Host.js("xviewReceiveJPush"));
        // A further pause and resume must not deliver the same message again.
        host.controller.pause().resume();
        assertEquals(1, Host.count("xviewReceiveJPush"));
    }

    @Test
    public void webScreenLoadsUrlAndGoesBack() {
        // Launches without ending the first page load, since only the started CommonActivity is
        // checked.
        MainActivity a = Host.launch(Host.PERMISSIONS).activity;
        Bundle bundle = new Bundle();
        bundle.putInt(CommonActivity.TYPE_KEY, 0);
        bundle.putString("url_key", Host.url("/page"));
        CommonActivity.startActivity(a, bundle);
        CommonActivity screen = Robolectric.buildActivity(CommonActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // The web view sits four levels down inside the container.
        View x5 = child(child(child(child(screen.findViewById(R.id.container_framelayout)))));
        ShadowWebView web = shadowOf((android.webkit.WebView) ((com.tencent.smtt.sdk.WebView) x5).getView());
        assertEquals(Host.url("/page"), web.getLastLoadedUrl());
        // With history to go back to, the back key goes back in the page once and is consumed.
        web.setCanGoBack(true);
        assertTrue(screen.onKeyDown(KEYCODE_BACK, BACK));
        assertEquals(1, web.getGoBackInvocations());
    }
}
