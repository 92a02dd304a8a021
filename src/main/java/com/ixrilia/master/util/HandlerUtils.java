/*
 * Delivers messages on the main thread to a listener held only weakly, so pending messages do not
 * keep a listener such as an Activity alive.
 */
package com.ixrilia.master.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class HandlerUtils {
    public interface OnReceiveMessageListener {
        void handlerMessage(Message msg);
    }

    /** A main-thread Handler that passes each message on to its listener while the listener lives. */
    public static class HandlerHolder extends Handler {
        private final WeakReference<OnReceiveMessageListener> mListener;

        public HandlerHolder(OnReceiveMessageListener listener) {
            super(Looper.getMainLooper());
            mListener = new WeakReference<>(listener);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the listener has been garbage-collected, the message is silently dropped.
            OnReceiveMessageListener listener = mListener.get();
            if (listener != null) {
                listener.handlerMessage(msg);
            }
        }
    }
}
