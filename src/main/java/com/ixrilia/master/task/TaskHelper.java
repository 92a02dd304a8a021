/*
 * Static helpers for device actions called with a Context or Activity. They cover building one
 * login JSON from a provider profile, one-shot and continuous location, clipboard, leaving the
 * app, file picking and copying, the browser, saving pictures and reading contacts. The location
 * helpers share locationProvider. xViewGetLocation broadcasts its fix to the MyLocationReceiver it
 * registers, while xViewKeepLocation hands its settings to KeepLocationService through intent
 * extras. copyToStorage is also how PhotoPickerActivity brings picked pictures into app storage.
 */
package com.ixrilia.master.task;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.provider.ContactsContract;

import com.ixrilia.master.http.model.ContactPerson;
import com.ixrilia.master.task.amap.KeepLocationService;
import com.ixrilia.master.task.amap.MyLocationReceiver;
import com.ixrilia.master.task.storage.StorageUtil;
import com.ixrilia.master.util.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TaskHelper {
    /**
     * The caller's onActivityResult must match this code to pick up the picker result started by
     * xViewChooserFileType.
     */
    public static final int FILE_CHOOSER_REQUEST_CODE = 13;

    /** One user JSON (type, openid, access_token, nickname, avatar, gender 1 male, 2 female, 0 unknown) from a provider's profile. */
    public static String unifiedThirdLogin(String type, Map<String, String> map, JSONObject data) throws JSONException {
        // openid and access_token come from the sign-in map; a missing key gives null, and
        // JSONObject.put with a null value leaves that key out of the result.
        JSONObject user = new JSONObject();
        user.put("type", type);
        user.put("openid", map.get("openid"));
        user.put("access_token", map.get("access_token"));
        String gender;
        // Each provider names its fields differently; any type other than the two cases below is
        // read with the nickname, headimgurl and sex fields.
        switch (type) {
            case "qqLogin":
                // getString throws JSONException when nickname is missing, failing the whole call,
                // while avatar and gender use optString and fall back to an empty string.
                user.put("nickname", data.getString("nickname"));
                user.put("avatar", data.optString("figureurl_qq_2"));
                // Gender arrives as text here: 男 gives "1", 女 gives "2", anything else or a
                // missing field gives "0".
                gender = data.optString("gender").equals("男") ? "1" : data.optString("gender").equals("女") ? "2" : "0";
                break;
            case "weiboLogin":
                user.put("nickname", data.getString("screen_name"));
                user.put("avatar", data.optString("avatar_large"));
                // The weiboLogin case uses letters: "m" gives "1", "f" gives "2", anything else
                // "0".
                gender = data.optString("gender").equals("m") ? "1" : data.optString("gender").equals("f") ? "2" : "0";
                break;
            default:
                user.put("nickname", data.getString("nickname"));
                user.put("avatar", data.optString("headimgurl"));
                // sex passes through only when the whole value is exactly "1" or "2"; for example
                // "0", "", "12" or "3" all become "0".
                gender = data.optString("sex").matches("[12]") ? data.optString("sex") : "0";
                break;
        }
        user.put("gender", gender);
        return user.toString();
    }

    /** The network provider when it is on, else GPS. */
    public static String locationProvider(LocationManager manager) {
        // GPS is returned whenever the network provider is off, whether or not GPS itself is
        // enabled.
        return manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
    }

    /** Registers the receiver and sends it one fix. */
    public static void xViewGetLocation(final Context context, MyLocationReceiver receiver) {
        // The receiver is registered before the request, so the broadcast sent from the listener
        // has somewhere to arrive; nothing here unregisters it.
        context.registerReceiver(receiver, new IntentFilter(MyLocationReceiver.ACTION));
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // requestSingleUpdate delivers at most one fix, on the main looper; the listener re-sends
        // it as a broadcast that MyLocationReceiver reads.
        manager.requestSingleUpdate(locationProvider(manager), new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // setPackage limits delivery to this app's own receivers; the Location travels
                // under KEY_LOCATION_CHANGED, the key the receiver reads.
                context.sendBroadcast(new Intent(MyLocationReceiver.ACTION).setPackage(context.getPackageName())
                        .putExtra(LocationManager.KEY_LOCATION_CHANGED, location));
            }
        }, Looper.getMainLooper());
    }

    public static void xViewKeepLocation(Context context, long timeOut, long refreshTime, String locationUrl, String userToken, Handler handler) {
        // KeepLocationService reads refreshTime, locationUrl, userToken and messenger from these
        // extras; the Messenger wraps handler, so the service's 44 on start and 54 on stop arrive
        // there.
        Intent intent = new Intent(context, KeepLocationService.class)
                .putExtra("refreshTime", refreshTime)
                .putExtra("locationUrl", locationUrl)
                .putExtra("userToken", userToken)
                .putExtra("messenger", new Messenger(handler));
        context.startService(intent);
    }

    public static void xViewCopyTextToClipboard(Context context, String text) {
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Replaces whatever primary clip is present; "text" is only the clip's label.
        manager.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    public static void xViewExitApp(Activity activity, String type) {
        // Finishes this activity and the ones below it in the task that share its affinity.
        activity.finishAffinity();
    }

    /** Opens the system picker for the "type" of the JSON, any type when none. */
    public static void xViewChooserFileType(Activity activity, String jsData, boolean multiple) {
        // Kept when jsData is not valid JSON or has no type.
        String type = "*/*";
        try {
            type = new JSONObject(jsData).optString("type", type);
        } catch (JSONException ignored) {
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(type.isEmpty() ? "*/*" : type).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        // The null title keeps the chooser's default; the answer comes back under
        // FILE_CHOOSER_REQUEST_CODE.
        activity.startActivityForResult(Intent.createChooser(intent, null), FILE_CHOOSER_REQUEST_CODE);
    }

    /** Copies what the uri holds to the app's storage under fileName; the path, or null. */
    public static String copyToStorage(Context context, Uri uri, String fileName) {
        // The destination comes from StorageUtil before the stream opens, so fileName alone
        // decides the target; the same name always targets the same path.
        String path = StorageUtil.getWritePath(fileName);
        // try-with-resources closes the input stream on every way out, including the early null
        // return.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // Gives null when the resolver has no stream or writeFile reports failure, otherwise
            // the path written.
            return in != null && FileUtils.writeFile(in, new File(path)) ? path : null;
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    public static void xViewJumpToBrowser(Activity activity, String url) {
        // With no app to handle the uri, startActivity throws ActivityNotFoundException.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Copies the picture into the public pictures folder and asks the media scanner for it. */
    public static void xViewSaveImageToGallery(Context context, String text, String filePath) {
        // The copy keeps the source's file name inside the shared Pictures directory.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        String dest = new File(pictures, FileUtils.getFileName(filePath)).getPath();
        // The scanner is asked only after the directory exists and the copy succeeded, so a failed
        // copy ends silently with no result.
        if (FileUtils.createOrExistsDir(pictures.getPath()) && FileUtils.copyFile(filePath, dest)) {
            // Scanning makes the file visible to gallery apps; the null mime types let the scanner
            // infer the type, and the null callback ignores completion.
            MediaScannerConnection.scanFile(context, new String[]{dest}, null, null);
        }
    }

    /** Each name and phone number once. */
    public static List<ContactPerson> xViewGetAddressBook(Context context) {
        // LinkedHashSet keeps the query order and drops people that ContactPerson's equals treats
        // as the same.
        Set<ContactPerson> people = new LinkedHashSet<>();
        // Phone rows are one per number, so a contact with two numbers yields two entries; the
        // projection fixes columns 0 and 1 read below.
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, null);
        // A null cursor from the provider gives an empty list.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    ContactPerson person = new ContactPerson();
                    person.setUserName(cursor.getString(0));
                    person.setPhoneNumber(cursor.getString(1));
                    people.add(person);
                }
            } finally {
                // Closed in finally so a failing row read still releases the cursor.
                cursor.close();
            }
        }
        return new ArrayList<>(people);
    }
}
