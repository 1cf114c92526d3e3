package com.NorveRen.AssistWX.recog;

/**
 * Listener of the wake-up recognizer.
 */
public interface Recognizer {
    void onWakeUp(String word);

    void onError(int errorCode);
}
