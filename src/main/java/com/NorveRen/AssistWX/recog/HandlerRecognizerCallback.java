package com.NorveRen.AssistWX.recog;

import android.os.Handler;

/**
 * Sends each recognition event as a Message to the handler.
 */
public class HandlerRecognizerCallback implements RecognizerCallback {
    public static final int MSG_READY = 1;
    public static final int MSG_RESULT = 2;
    public static final int MSG_END = 3;
    public static final int MSG_ERROR = 4;

    private final Handler handler;

    public HandlerRecognizerCallback(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onReady() {
        handler.sendEmptyMessage(MSG_READY);
    }

    @Override
    public void onResult(String text) {
        handler.obtainMessage(MSG_RESULT, text).sendToTarget();
    }

    @Override
    public void onEnd() {
        handler.sendEmptyMessage(MSG_END);
    }

    @Override
    public void onError(int errorCode) {
        handler.obtainMessage(MSG_ERROR, errorCode, 0).sendToTarget();
    }
}
