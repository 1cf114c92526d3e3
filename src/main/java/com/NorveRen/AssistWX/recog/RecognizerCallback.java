package com.NorveRen.AssistWX.recog;

/**
 * Events of one recognition: ready for speech, the final text, end of speech, an error.
 */
public interface RecognizerCallback {
    void onReady();

    void onResult(String text);

    void onEnd();

    void onError(int errorCode);
}
