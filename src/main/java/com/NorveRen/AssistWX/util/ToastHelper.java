package com.NorveRen.AssistWX.util;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import com.amap.api.navi.AMapNaviListener;

import java.util.Locale;

/**
 * The spoken voice, in Chinese through TextToSpeech. It also speaks the navigation engine's text.
 */
public class ToastHelper implements AMapNaviListener {

    /**
     * One engine per process; release() clears it, so the next getInstance builds a new one.
     */
    private static ToastHelper instance;

    private TextToSpeech tts;
    /**
     * False until setOn(true), so nothing is spoken before that.
     */
    private boolean on;

    private ToastHelper(Context context) {
        // The application context, since the instance outlives the caller's context.
        tts = new TextToSpeech(context.getApplicationContext(), status -> {
            if (status == TextToSpeech.SUCCESS) {
                // Chinese is set only once the engine reports success; otherwise the engine's
                // default language stays.
                this.tts.setLanguage(Locale.CHINA);
            }
        });
    }

    public static synchronized ToastHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ToastHelper(context);
        }
        return instance;
    }

    /**
     * Turns speech on or off; off also stops the current speech.
     */
    public void setOn(boolean on) {
        this.on = on;
        if (!on) {
            tts.stop();
        }
    }

    /**
     * Speaks the text after what is already queued; nothing while off.
     */
    public void speak(String text) {
        if (on) {
            tts.speak(text, TextToSpeech.QUEUE_ADD, null, null);
        }
    }

    /**
     * Stops the current speech.
     */
    public void stop() {
        tts.stop();
    }

    /**
     * Shuts the engine down and drops the instance.
     */
    public void release() {
        tts.shutdown();
        // Same lock as the static synchronized getInstance, so a caller there sees the cleared
        // field.
        synchronized (ToastHelper.class) {
            instance = null;
        }
    }

    @Override
    public void onGetNavigationText(String text) {
        speak(text);
    }
}
