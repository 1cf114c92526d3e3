package com.NorveRen.AssistWX.recog;

import android.content.Context;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.util.Map;

/**
 * Continuous listening for the wake-up, one Recognizer2 round after another. The code holds no
 * wake phrase and the wake-up model can't be had, so any recognised speech counts as the wake-up.
 */
public class WakeUpRecognizer {
    private static final String TAG = "WakeUpRecognizer";

    private final Recognizer recognizer;
    private final Recognizer2 speech;
    private Map<String, Object> params;
    private volatile boolean listening;

    public WakeUpRecognizer(Context context, Recognizer recognizer) {
        this.recognizer = recognizer;
        speech = new Recognizer2(context, new Rounds());
        speech.setConfig(RecognizerParams.getConfig());
    }

    /** The params name the wake-up model and its pid; no model ships and the platform takes none. */
    public void start(Map<String, Object> params) {
        Log.i(TAG, "wake-up model " + params.get("kws-file") + ", pid " + params.get("pid")
                + " not used: any speech wakes up");
        this.params = params;
        listening = true;
        speech.start(params);
    }

    public void stop() {
        listening = false;
        speech.stop();
    }

    public void release() {
        listening = false;
        speech.release();
    }

    /** Each round's end starts the next one while listening. */
    private class Rounds implements RecognizerCallback {
        @Override
        public void onReady() {
        }

        @Override
        public void onResult(String text) {
            if (listening) {
                recognizer.onWakeUp(text);
                speech.start(params);
            }
        }

        @Override
        public void onEnd() {
        }

        @Override
        public void onError(int error) {
            if (!listening) {
                return;
            }
            // Silence (no match, timeout) is the normal end of a round, not an error.
            if (error != SpeechRecognizer.ERROR_NO_MATCH && error != SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                recognizer.onError(error);
            }
            // Busy: another recognition holds the microphone; client: the recognizer was stopped.
            if (error != SpeechRecognizer.ERROR_RECOGNIZER_BUSY && error != SpeechRecognizer.ERROR_CLIENT) {
                speech.start(params);
            } else {
                listening = false;
            }
        }
    }
}
