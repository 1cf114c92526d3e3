package com.NorveRen.AssistWX.recog;

import android.os.Handler;

/**
 * Sends each wake-up event as a Message to the handler.
 */
public class RecognizerImpl implements Recognizer {
    public static final int MSG_WAKEUP = 1;
    public static final int MSG_ERROR = 2;

    private final Handler handler;

    public RecognizerImpl(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onWakeUp(String word) {
        handler.obtainMessage(MSG_WAKEUP, word).sendToTarget();
    }

    @Override
    public void onError(int errorCode) {
        handler.obtainMessage(MSG_ERROR, errorCode, 0).sendToTarget();
    }
}
