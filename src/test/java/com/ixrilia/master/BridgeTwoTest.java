/*
 * Calls the page-facing methods of the "xview" JavaScript interface directly and checks what the
 * app does in return: the activities it starts for a result, the intents and HTTP requests it
 * sends, and the scripts it runs back in the web view. Replies from the camera, gallery, chooser
 * and video recorder are fed in through Robolectric's shadow activities, either straight to the
 * main activity or through the app's own intermediate activity via own(). The page's answers are
 * read with Host's js, arg and called, which look through every script JsRecorder saw, so each
 * test waits on the callback name it passed in.
 */
package com.ixrilia.master;

import static android.app.Activity.*;
import static android.content.Intent.*;
import static android.provider.MediaStore.*;
import static org.junit.Assert.*;
import static com.ixrilia.master.Host.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.util.Base64;
import android.view.MotionEvent;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixrilia.master.task.music.MusicService;
import com.ixrilia.master.task.storage.StorageUtil;
import com.ixrilia.master.ui.fragment.Html5Fragment;
import com.ixrilia.master.util.ImageUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.util.DataSource;

import java.io.*;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BridgeTwoTest {
    /**
     * JUnit makes a new instance for each test, so each one starts MainActivity afresh, with every
     * permission granted, the first page load ended and the recorded scripts cleared.
     */
    Host host = Host.started();

    /**
     * A blank 40x30 picture that serves as a camera thumbnail, as a video frame and, since it
     * holds no QR code, as a failed scan.
     */
    static Bitmap bitmap() {
        return Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
    }

    /**
     * PNG is lossless and ignores the quality 100; the share-image test compares a written file
     * with a fresh png(), so it relies on the same blank bitmap encoding to the same bytes each
     * time.
     */
    static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static Uri content(String name, byte[] bytes) {
        Uri uri = Uri.parse("content://media/" + name);
        shadowOf(app().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        return uri;
    }

    /**
     * Used for negative checks: 300 ms of looper time, with short real sleeps for worker threads,
     * is the window in which a callback would have had to reach the page.
     */
    static boolean called(String fn) {
        settle(300);
        return count(fn) > 0;
    }

    /**
     * Reads the file at a path the page was given, so its content can be compared.
     */
    static byte[] bytes(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }

    /**
     * Takes the oldest unchecked startActivityForResult of the main activity; a null action skips
     * the action check, as own() needs for the app's own activity.
     */
    IntentForResult next(int request, String action) {
        IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(request, started.requestCode);
        if (action != null) assertEquals(action, started.intent.getAction());
        return started;
    }

    /** The app's activity started for request asks action, gets code and data, and answers. */
    void own(int request, String action, int code, Intent data) throws Exception {
        // The main activity starts one of the app's activities, named by component rather than by
        // action, so only the request code is checked here.
        IntentForResult started = next(request, null);
        // Builds that activity class from its name with the very intent it was started with and
        // runs it to setup, during which it must ask the system for the given action.
        Activity own = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName())
                .asSubclass(Activity.class), started.intent).setup().get();
        Intent asked = shadowOf(own).getNextStartedActivityForResult().intent;
        assertEquals(action, asked.getAction());
        // Answers the intermediate activity as the camera or gallery would; it then sets its own
        // result.
        shadowOf(own).receiveResult(asked, code, data);
        // Hands that result back to the main activity as the reply to the first request, which is
        // what finishing the intermediate activity would deliver.
        shadowOf(host.activity).receiveResult(started.intent, shadowOf(own).getResultCode(), shadowOf(own).getResultIntent());
    }

    @Test
    public void uploadImageCameraOrGalleryPhotosComeBackAsBase64() throws Exception {
        // With maxnumber 1 the intermediate activity is expected to ask the camera; the gallery
        // run below uses 2 and expects ACTION_GET_CONTENT.
        host.xview().xviewUploadImage("{\"callback\":\"cam\",\"maxnumber\":1}");
        // The camera reply carries only a thumbnail bitmap in the "data" extra, which the app must
        // send back re-encoded.
        own(111, ACTION_IMAGE_CAPTURE, RESULT_OK, new Intent().putExtra("data", bitmap()));
        JSONObject photo = arg("cam").getJSONArray("data").getJSONObject(0);
        assertEquals("data:image/jpeg;base64,", photo.getString("fileBase64Prefix"));
        // Flag 0 is Base64.DEFAULT; reading index 1 also needs at least two decoded bytes, so an
        // empty encoding fails here.
        assertEquals(-40, Base64.decode(photo.getString("fileBase64"), 0)[1]);
        host.xview().xviewUploadImage("{\"callback\":\"cam2\",\"maxnumber\":1}");
        // A cancelled capture must not answer the page at all, not even with an error code.
        own(111, ACTION_IMAGE_CAPTURE, RESULT_CANCELED, null);
        assertFalse(called("cam2"));
        host.xview().xviewUploadImage("{\"callback\":\"gal\",\"maxnumber\":2}");
        // Three picked images against maxnumber 2: the clip holds uris 0, 1 and 2, and the page
        // must get exactly two back.
        ClipData clip = ClipData.newRawUri("p", content("0", png()));
        clip.addItem(new ClipData.Item(content("1", png())));
        clip.addItem(new ClipData.Item(content("2", png())));
        Intent picked = new Intent();
        picked.setClipData(clip);
        own(111, ACTION_GET_CONTENT, RESULT_OK, picked);
        assertEquals(2, arg("gal").getJSONArray("data").length());
    }

    @Test
    public void pushWebOpensBrowserOrAppPage() {
        // Type "Web" hands the url to a browser as an ACTION_VIEW intent with the url as its data.
        host.xview().xviewPushWeb("{\"type\":\"Web\",\"url\":\"http://127.0.0.1/a\"}");
        Intent browser = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1/a", browser.getDataString());
        // Type "App" instead opens CommonActivity, with the url under "url_key" in the bundle
        // stored at HTML5_KEY.
        host.xview().xviewPushWeb("{\"type\":\"App\",\"url\":\"http://127.0.0.1/b\"}");
        Intent app = shadowOf(host.activity).getNextStartedActivity();
        assertEquals("http://127.0.0.1/b", app.getBundleExtra(CommonActivity.HTML5_KEY).getString("url_key"));
        // Building CommonActivity from that intent must put an Html5Fragment into its container.
        assertTrue(Robolectric.buildActivity(CommonActivity.class, app).setup().get().getSupportFragmentManager().findFragmentById(R.id.container_framelayout) instanceof Html5Fragment);
    }

    @Test
    public void updateAppToastsWhenCurrentElseOpensDownloadedApk() throws Exception {
        // serve() clears answers and requests, so the routes put below are the only ones known.
        serve();
        answers.put("/v", new Object[]{200, "{\"versionCode\":1}"});
        // A served versionCode of 1 is expected to count as current: a toast appears and no
        // dialog.
        host.xview().xviewUpdateApp("{\"url\":\"" + url("/v") + "\"}");
        await(() -> ShadowToast.showedToast("已是最新版本"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // versionCode 2 counts as newer; downloadUrl points at the three-byte body "APK" served
        // next.
        answers.put("/v", new Object[]{200, "{\"versionCode\":2,\"downloadUrl\":\"" + url("/new.apk") + "\"}"});
        answers.put("/new.apk", new Object[]{200, "APK"});
        host.xview().xviewUpdateApp("{\"url\":\"" + url("/v") + "\"}");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Confirming the dialog starts the download; the install intent is started on the
        // application context rather than the activity, hence shadowOf(app()).
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent install = shadowOf(app()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install data must be a content uri the resolver can open, holding exactly the
        // downloaded body.
        try (InputStream in = app().getContentResolver().openInputStream(install.getData())) {
            assertEquals("APK", new String(in.readAllBytes()));
        }
        // the installer of Android 8+ wants it
        assertTrue(Arrays.asList(app().getPackageManager().getPackageInfo(app().getPackageName(), 4096)
                .requestedPermissions).contains("android.permission.REQUEST_INSTALL_PACKAGES"));
    }

    @Test
    public void chooserFileOpensPickerForTypeAndReturnsCopy() throws Exception {
        host.xview().chooserFile("{\"callback\":\"file\"}");
        IntentForResult chooser = next(13, ACTION_CHOOSER);
        assertEquals("*/*", chooser.intent.<Intent>getParcelableExtra(EXTRA_INTENT).getType());
        // Same callback again, now with a type; only this later chooser is answered below.
        host.xview().chooserFile("{\"callback\":\"file\",\"type\":\"text/plain\"}");
        chooser = next(13, ACTION_CHOOSER);
        assertEquals("text/plain", chooser.intent.<Intent>getParcelableExtra(EXTRA_INTENT).getType());
        shadowOf(host.activity).receiveResult(chooser.intent, RESULT_CANCELED, null);
        assertFalse(called("file"));
        // On success the page gets a path in data, not the content uri, so the bytes must have
        // been copied into a file the test can read directly.
        shadowOf(host.activity).receiveResult(chooser.intent, RESULT_OK, new Intent().setData(content("a.txt", "hi".getBytes())));
        assertEquals("hi", new String(bytes(arg("file").getString("data"))));
    }

    @Test
    public void scanBarcodeReturnsQrTextOrToastsWithoutCode() throws Exception {
        // A real 99x99 QR code: the encoder gives a BitMatrix, which the loop below paints pixel
        // by pixel.
        BitMatrix m = new QRCodeWriter().encode("hello qr", BarcodeFormat.QR_CODE, 99, 99);
        Bitmap qr = Bitmap.createBitmap(99, 99, Bitmap.Config.ARGB_8888);
        // Walks the 9801 pixels row by row: i = 100 gives x = 1, y = 1; set modules become opaque
        // black and the rest -1, opaque white.
        for (int i = 0; i < 99 * 99; i++) qr.setPixel(i % 99, i / 99, m.get(i % 99, i / 99) ? 0xff000000 : -1);
        host.xview().xviewScanBarcode("{\"callback\":\"qr\"}");
        // Scans go through the app's own activity under request code 555, which asks the camera;
        // the thumbnail returned is the QR picture.
        own(555, ACTION_IMAGE_CAPTURE, RESULT_OK, new Intent().putExtra("data", qr));
        // The decoded text is passed as a quoted string argument rather than JSON, so the whole
        // script is compared.
        assertEquals("qr('hello qr')", js("qr"));
        host.xview().xviewScanBarcode("{\"callback\":\"qr2\"}");
        // The blank picture holds no code: the page gets no callback and a toast is shown instead.
        own(555, ACTION_IMAGE_CAPTURE, RESULT_OK, new Intent().putExtra("data", bitmap()));
        assertFalse(called("qr2"));
        assertTrue(ShadowToast.showedToast("未识别到二维码"));
    }

    @Test
    public void recordVideoRefusesTooSmallElseReturnsThumbnail() throws Exception {
        // The page asks for 50 seconds; the capture intent, under request code 11, is expected to
        // carry a duration limit of 10.
        host.xview().xviewRecordVideo("{\"callback\":\"vid\",\"time\":50}");
        IntentForResult camera = next(11, ACTION_VIDEO_CAPTURE);
        assertEquals(10, camera.intent.getIntExtra(EXTRA_DURATION_LIMIT, 0));
        shadowOf(host.activity).receiveResult(camera.intent, RESULT_CANCELED, null);
        assertFalse(called("vid"));
        // The directory where kept videos go; it must exist, because list() below returns null for
        // a missing directory.
        String dir = StorageUtil.getFileDirectoryByDirType("v.mp4");
        // 2000 bytes counts as too small: the page gets code "-1" and no copy is left in the
        // directory.
        shadowOf(host.activity).receiveResult(camera.intent, RESULT_OK, new Intent().setData(content("v0", new byte[2000])));
        assertEquals("-1", arg("vid").getString("code"));
        assertEquals(0, new File(dir).list().length);
        Bitmap frame = bitmap(); // the copy is named by the clock
        // The copy's name holds the current time in milliseconds, so a frame is registered for
        // every name over the next 5000 ms, letting the thumbnail lookup find one whatever
        // millisecond the copy gets.
        for (long t = System.currentTimeMillis(), m = t; m < t + 5000; m++) ShadowMediaMetadataRetriever.addFrame(dir + "/video_" + m + ".mp4", 1, frame);
        shadowOf(host.activity).receiveResult(camera.intent, RESULT_OK, new Intent().setData(content("v1", new byte[20000])));
        JSONObject video = arg("vid").getJSONObject("data");
        // The 20000-byte video is kept at full length and comes with a thumbnail file and its
        // base64 text.
        assertEquals(20000, new File(video.getString("file_path_video")).length());
        assertTrue(ImageUtils.isImage(video.getString("file_path_image")));
        assertTrue(video.getString("imagebase64").length() > 40);
    }

    @Test
    public void recordAudioDialogRecordsUntilMaxTime() throws Exception {
        // Asks for a 2-second recording; the 100 ms settle lets the recording dialog show.
        host.xview().xviewRecordAudio("{\"callback\":\"rec\",\"time\":2}");
        settle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // A press with no release, so only the time limit can end the recording.
        dialog.findViewById(R.id.em_tv_btn).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // 2100 ms of looper time covers the 2-second limit plus a margin for the result to be
        // posted.
        settle(2100);
        JSONObject audio = arg("rec").getJSONObject("data");
        // The result reports the limit as its length, names an .amr file, and the dialog must have
        // closed by itself.
        assertEquals(2, audio.getInt("time"));
        assertTrue(audio.getString("file_path_audio").endsWith(".amr"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void creatShareImageWritesDataUrlOrBareBase64() throws Exception {
        // Unlike the other calls, this one takes the callback name and the picture as two plain
        // arguments; bare base64 is decoded into a file whose bytes equal the PNG.
        host.xview().xviewCreatShareImage("bare", Base64.encodeToString(png(), 0));
        assertArrayEquals(png(), bytes(arg("bare").getString("data")));
        // With a data URL prefix naming JPEG, the written file gets a .jpg name.
        host.xview().xviewCreatShareImage("url", "data:image/jpeg;base64," + Base64.encodeToString(png(), 0));
        assertTrue(arg("url").getString("data").endsWith(".jpg"));
        // Text that is not a base64 picture gets no callback.
        host.xview().xviewCreatShareImage("bad", "no picture!");
        assertFalse(called("bad"));
    }

    @Test
    public void playAudioPlaysAndPausesInMusicService() throws Exception {
        // Every call shares this JSON prefix and appends its own state: play, pause or stop.
        String url = "http://x/a.mp3", js = "{\"callback\":\"mp3\",\"url\":\"" + url + "\",\"state\":\"";
        // Gives the shadow media player a 5000 ms track with a 10 ms preparation delay for that
        // url, so it can play without a network.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(5000, 10));
        host.xview().xviewPlayAudio(js + "play\"}");
        Parcel p = Parcel.obtain(); // as the intent crosses to the service
        shadowOf(app()).getNextStartedService().writeToParcel(p, 0);
        // Rewinds the parcel before reading; otherwise createFromParcel would start at the end of
        // the written data.
        p.setDataPosition(0);
        Intent sent = Intent.CREATOR.createFromParcel(p);
        // Robolectric only records startService, so the service is built from the parcelled intent
        // and given onCreate, then onStartCommand with flags 0 and start id 1.
        MusicService service = Robolectric.buildService(MusicService.class, sent).create().startCommand(0, 1).get();
        // The page hears "play" once the service has started.
        assertEquals("play", arg("mp3").getString("data"));
        host.xview().xviewPlayAudio(js + "pause\"}");
        settle(100);
        assertEquals("pause", arg("mp3").getString("data"));
        host.xview().xviewPlayAudio(js + "stop\"}");
        settle(100);
        // stop must end the service through stopSelf, not merely pause it.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void uploadFilePostsFilesAndReturnsAnswerOrFailure() throws Exception {
        serve();
        // Fresh answers: /up returns {"id":7}, which must reach the page as its data.
        answers.put("/up", new Object[]{200, "{\"id\":7}"});
        File file = new File(StorageUtil.getWritePath("x.txt"));
        // The file goes under StorageUtil's write path, so the app can read it back from the path
        // it is given.
        Files.write(file.toPath(), "FILEDATA".getBytes());
        host.xview().xviewUploadFile("{\"callback\":\"up\",\"url\":\"" + url("/up") + "\",\"file_path\":[\"" + file + "\"],\"name\":\"n1\"}");
        assertEquals(7, arg("up").getJSONObject("data").getInt("id"));
        String post = requests.toString();
        // requests holds each post as text; the file part is named by its index in file_path,
        // file0, keeps the file name x.txt, and the name n1 is sent in the same post.
        assertTrue(post.contains("name=\"file0\"; filename=\"x.txt\"") && post.contains("FILEDATA") && post.contains("n1"));
        // An empty file_path fails with code "-1"; /none is not among the answers, so any request
        // there would get a 404.
        host.xview().xviewUploadFile("{\"callback\":\"up2\",\"url\":\"" + url("/none") + "\",\"file_path\":[]}");
        assertEquals("-1", arg("up2").getString("code"));
        // A path under filesDir that the test never creates: the failure reaches the page through
        // xviewException, with a message that starts with the bridge method's name.
        host.xview().xviewUploadFile("{\"callback\":\"up3\",\"url\":\"" + url("/up") + "\",\"file_path\":[\"" + new File(app().getFilesDir(), "a") + "\"]}");
        assertTrue(js("xviewException").startsWith("xviewException('xviewUploadFile"));
    }
}
