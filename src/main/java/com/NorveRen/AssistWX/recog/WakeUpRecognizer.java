package com.NorveRen.AssistWX.recog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.util.List;
import java.util.Map;

/**
 * Continuous listening for the wake-up on the platform's SpeechRecognizer, which is created and
 * called on the main looper. The code holds no wake phrase and the wake-up model can't be had,
 * so any recognised speech counts as the wake-up.
 */
public class WakeUpRecognizer {
    private static final String TAG = "WakeUpRecognizer";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final Recognizer recognizer;
    private SpeechRecognizer speech;
    private Intent intent;
    private boolean listening;

    public WakeUpRecognizer(Context context, Recognizer recognizer) {
        this.context = context;
        this.recognizer = recognizer;
    }

    /** The params name the wake-up model and its pid; no model ships and the platform takes none. */
    public void start(Map<String, Object> params) {
        Log.i(TAG, "wake-up model " + params.get("kws-file") + ", pid " + params.get("pid")
                + " not used: any speech wakes up");
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, (String) RecognizerParams.a().get("language"));
        mainHandler.post(() -> {
            if (speech == null) {
                speech = SpeechRecognizer.createSpeechRecognizer(context);
                speech.setRecognitionListener(new Listener());
            }
            intent = i;
            listening = true;
            speech.startListening(intent);
        });
    }

    public void stop() {
        mainHandler.post(() -> {
            listening = false;
            if (speech != null) {
                speech.cancel();
            }
        });
    }

    public void release() {
        mainHandler.post(() -> {
            listening = false;
            if (speech != null) {
                speech.destroy();
                speech = null;
            }
        });
    }

    private class Listener implements RecognitionListener {
        @Override
        public void onResults(Bundle results) {
            if (!listening) {
                return;
            }
            List<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (texts != null && !texts.isEmpty()) {
                recognizer.onWakeUp(texts.get(0));
            }
            speech.startListening(intent);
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
                speech.startListening(intent);
            } else {
                listening = false;
            }
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    }
}
