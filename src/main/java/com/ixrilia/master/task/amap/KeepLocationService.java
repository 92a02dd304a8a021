/*
 * A started service that keeps requesting location updates and posts each fix through HttpClient.
 * onStartCommand takes the settings from the intent, replaces any earlier listener registration
 * and reports 44 to the caller's Messenger. onDestroy removes the updates and reports 54. The
 * Messenger, URL and token fields are the state the location callback and tell read between those
 * calls.
 */
package com.ixrilia.master.task.amap;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.ixrilia.master.http.net.HttpClient;
import com.ixrilia.master.task.TaskHelper;
import com.ixrilia.master.util.MLogUtils;
import com.lishide.nohttputils.nohttp.HttpListener;

import java.util.HashMap;
import java.util.Map;

/** Posts each location fix, every refreshTime ms, to locationUrl with userToken; tells 44 when started, 54 when stopped. */
public class KeepLocationService extends Service implements LocationListener {
    /**
     * Set on each start; while it is null, tell sends nothing.
     */
    private Messenger mMessenger;
    private String mLocationUrl;
    private String mUserToken;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent changes nothing and reports nothing.
        if (intent != null) {
            mMessenger = intent.getParcelableExtra("messenger");
            mLocationUrl = intent.getStringExtra("locationUrl");
            mUserToken = intent.getStringExtra("userToken");
            LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // Removing first means a repeated start leaves one registration, with the new provider
            // and interval.
            manager.removeUpdates(this);
            // minTime is refreshTime in milliseconds, 2000 when the extra is absent; a minimum
            // distance of 0 lets time alone limit updates, and callbacks run on the main looper.
            manager.requestLocationUpdates(TaskHelper.locationProvider(manager), intent.getLongExtra("refreshTime", 2000L), 0, this, Looper.getMainLooper());
            tell(44);
        }
        // If the process is killed, the system does not restart this service on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Every fix is posted at once; a failed post is only logged and not retried.
        Map<String, Object> map = new HashMap<>();
        map.put("latitude", location.getLatitude());
        map.put("longitude", location.getLongitude());
        map.put("userToken", mUserToken);
        HttpClient.newInstance().post(this, mLocationUrl, map, new HttpListener<String>() {
            @Override
            protected void onSucceed(int what, String response) {
            }

            @Override
            protected void onFailed(int what, String message) {
                MLogUtils.i("KeepLocationService", "post failed: " + message);
            }
        }, String.class);
    }

    @Override
    public void onDestroy() {
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
        // Sent after the updates are removed, so 54 means no further posts will start.
        tell(54);
        super.onDestroy();
    }

    private void tell(int what) {
        // A service started without a messenger extra never reports.
        if (mMessenger != null) {
            try {
                mMessenger.send(Message.obtain(null, what));
            } catch (RemoteException e) {
                // RemoteException means the receiving side is gone; it is printed and the service
                // carries on.
                e.printStackTrace();
            }
        }
    }
}
