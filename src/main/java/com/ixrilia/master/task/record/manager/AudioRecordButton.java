/*
 * A button that records microphone audio as AMR-NB into app storage while it is pressed. A press
 * starts a MediaRecorder only when permission was set and no recording runs. Release, cancel or
 * the timer after the maximum time stops it, measures the elapsed seconds and passes them with the
 * file path to the listener. The button text switches between the recording and idle prompts.
 */
package com.ixrilia.master.task.record.manager;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.ixrilia.master.task.storage.StorageUtil;

import java.io.IOException;

/** Records with MediaRecorder while held down, for at most the maximum time, then tells the listener. */
public class AudioRecordButton extends Button {
    public interface AudioFinishRecorderListener {
        void onFinished(float seconds, String filePath);
    }

    /**
     * Maximum length in seconds, read when each recording starts.
     */
    private int mMaxRecordTime = 60;
    /**
     * Must be set true by the caller before a press records anything; the system permission itself
     * is not checked here.
     */
    private boolean mHasRecordPromission;
    private AudioFinishRecorderListener mListener;
    private MediaRecorder mRecorder;
    private String mPath;
    private long mStartTime;
    private final Runnable mStopAtMax = new Runnable() {
        @Override
        public void run() {
            stopRecording();
        }
    };

    public AudioRecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxRecordTime(int seconds) {
        mMaxRecordTime = seconds;
    }

    public void setHasRecordPromission(boolean hasRecordPromission) {
        mHasRecordPromission = hasRecordPromission;
    }

    public void setAudioFinishRecorderListener(AudioFinishRecorderListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startRecording();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopRecording();
                break;
        }
        // Every touch is consumed, so the Button's own click handling never runs.
        return true;
    }

    private void startRecording() {
        // A second press while recording is ignored, keeping one recorder at a time.
        if (!mHasRecordPromission || mRecorder != null) {
            return;
        }
        mPath = StorageUtil.getWritePath("record_" + System.currentTimeMillis() + ".amr");
        mRecorder = new MediaRecorder();
        // MediaRecorder needs this order: source, format, encoder, output file, prepare, then
        // start.
        try {
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setOutputFile(mPath);
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException | RuntimeException e) {
            // On failure the recorder is dropped and the listener hears nothing.
            mRecorder.release();
            mRecorder = null;
            return;
        }
        // Timed after start succeeds, on the elapsed-realtime clock that wall-clock changes do not
        // move.
        mStartTime = SystemClock.elapsedRealtime();
        setText("松开 结束");
        // For example a maximum of 60 s schedules the stop after 60000 ms, unless a release comes
        // first.
        postDelayed(mStopAtMax, mMaxRecordTime * 1000L);
    }

    private void stopRecording() {
        // Covers a release after a failed start, or after the timer already stopped the recording.
        if (mRecorder == null) {
            return;
        }
        // Cancels the pending maximum-time stop so it cannot end a later recording.
        removeCallbacks(mStopAtMax);
        // For example 2350 ms held gives 2.35 seconds.
        float seconds = (SystemClock.elapsedRealtime() - mStartTime) / 1000f;
        try {
            // stop throws when too little was recorded; that is swallowed and the listener is
            // still called with the path.
            mRecorder.stop();
        } catch (RuntimeException ignored) {
        }
        mRecorder.release();
        mRecorder = null;
        setText("按住 说话");
        if (mListener != null) {
            mListener.onFinished(seconds, mPath);
        }
    }
}
