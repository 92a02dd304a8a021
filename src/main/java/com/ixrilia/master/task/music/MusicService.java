/*
 * A started service that owns at most one MediaPlayer at a time. Each start replaces the track
 * list, keeps the reply Messenger, registers the control receiver once and sends 4. A listitem
 * broadcast then creates a player for that track and prepares it asynchronously, and onPrepared
 * starts playback. Play, pause and a failed start report 3 with true or false. Stop ends the
 * service, and onDestroy unregisters the receiver and releases the player.
 */
package com.ixrilia.master.task.music;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the "music_list" of its intent. It asks the "messenger" for the item to play (4), answers
 * the play, pause, stop and listitem broadcasts, and tells each change of the playing state (3).
 */
public class MusicService extends Service implements MediaPlayer.OnPreparedListener {
    /**
     * Prefix of every control action; the receiver cuts it off to get the command, so ACTION +
     * "pause" gives "pause".
     */
    private static final String ACTION = "com.example.musicplayer.";
    private final List<Mp3Info> mList = new ArrayList<>();
    private Messenger mMessenger;
    private MediaPlayer mPlayer;
    /**
     * Keeps repeated starts from registering the receiver twice, and onDestroy from unregistering
     * one never registered.
     */
    private boolean mRegistered;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the four registered actions reach this receiver, so each carries the prefix to
            // cut.
            switch (intent.getAction().substring(ACTION.length())) {
                case "play":
                    if (mPlayer != null) {
                        // Resumes the current player; with no player, before any listitem or after
                        // a failed one, nothing happens.
                        mPlayer.start();
                        tell(3, true);
                    }
                    break;
                case "pause":
                    // Reports only when something was actually playing, so a second pause sends
                    // nothing.
                    if (mPlayer != null && mPlayer.isPlaying()) {
                        mPlayer.pause();
                        tell(3, false);
                    }
                    break;
                case "stop":
                    stopSelf();
                    break;
                case "listitem":
                    // position defaults to 0 when the extra is missing.
                    play(intent.getIntExtra("position", 0));
                    break;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            List<Mp3Info> list = intent.getParcelableArrayListExtra("music_list");
            // Each start replaces the list; a missing list leaves it empty, and later listitem
            // requests then do nothing.
            mList.clear();
            if (list != null) {
                mList.addAll(list);
            }
            mMessenger = intent.getParcelableExtra("messenger");
            if (!mRegistered) {
                IntentFilter filter = new IntentFilter();
                for (String action : new String[]{"play", "pause", "stop", "listitem"}) {
                    filter.addAction(ACTION + action);
                }
                registerReceiver(mReceiver, filter);
                mRegistered = true;
            }
            tell(4, null);
        }
        return START_NOT_STICKY;
    }

    private void play(int position) {
        // The old player is released first, even when the position is then rejected, so a bad
        // position stops playback without any report.
        release();
        if (position < 0 || position >= mList.size()) {
            return;
        }
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(this);
        try {
            mPlayer.setDataSource(mList.get(position).getUrl());
            // prepareAsync returns at once; playback and the true report come later from
            // onPrepared.
            mPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            release();
            tell(3, false);
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        player.start();
        tell(3, true);
    }

    private void release() {
        if (mPlayer != null) {
            mPlayer.release();
            // Cleared so play and pause afterwards see no player.
            mPlayer = null;
        }
    }

    private void tell(int what, Object obj) {
        if (mMessenger != null) {
            try {
                mMessenger.send(Message.obtain(null, what, obj));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        if (mRegistered) {
            // Unregistered here only if onStartCommand registered it.
            unregisterReceiver(mReceiver);
        }
        release();
        super.onDestroy();
    }
}
