/*
 * Tests HudManager's speech flow with Robolectric's shadow recognizer. setUp creates the
 * accessibility service and connects it by hand. Each test takes the most recently created
 * recognizer and fires results or errors on it. It then checks which recognizer, sound or activity
 * follows. The wake recognizer exists as soon as HudManager does, and a wake phrase leads to a
 * second, separate command recognizer.
 */
package com.NorveRen.AssistWX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecognitionTest {

    private Application app;
    private AssistWXService service;

    @Before
    public void setUp() {
        app = TestHost.prepare();
        service = Robolectric.setupService(AssistWXService.class);
        service.onServiceConnected();
    }

    /**
     * One candidate under RESULTS_RECOGNITION, which is the key a SpeechRecognizer result bundle
     * uses.
     */
    private static Bundle results(String text) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
        return b;
    }

    /** resumeRecognition starts the platform recognizer; returns it. */
    private SpeechRecognizer resume(HudManager hud) {
        hud.resumeRecognition();
        TestHost.idleMain();
        SpeechRecognizer sr = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Intent intent = shadowOf(sr).getLastRecognizerIntent();
        // Each resumed round must ask for Chinese with a 2000 ms silence limit.
        assertEquals("zh-CN", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals(2000L, intent.getLongExtra(
                RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 0));
        return sr;
    }

    /**
     * The one-element array lets the lambda keep what it read. getNextStartedActivity removes the
     * intent it returns, so the first non-null intent must be kept, not read again. The wait is up
     * to 8000 ms.
     */
    private static Intent next(java.util.function.Supplier<Intent> started) {
        Intent[] got = new Intent[1];
        assertTrue(TestHost.waitFor(() -> (got[0] = started.get()) != null, 8000));
        return got[0];
    }

    @Test
    public void commandResultInMode2Navigates() {
        HudManager hud = HudManager.getInstance(app);
        // With mode 2 a recognized phrase is taken as a place: RecogActivity receives it as the
        // "poi" extra.
        hud.setMode(2);
        shadowOf(resume(hud)).triggerOnResults(results("天安门"));
        Intent poi = next(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(RecogActivity.class.getName(), poi.getComponent().getClassName());
        assertEquals("天安门", poi.getStringExtra("poi"));
    }

    /** Power on listens for the wake-up, which rings and asks for a name; power off stops it. */
    @Test
    public void wakeUpWhilePoweredOnLetsANameOpenItsChat() {
        HudManager hud = HudManager.getInstance(app);
        TestHost.idleMain();
        // Getting the HudManager alone has already started a wake recognizer.
        SpeechRecognizer wake = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH,
                shadowOf(wake).getLastRecognizerIntent().getAction());
        shadowOf(wake).triggerOnResults(results("你好"));
        TestHost.idleMain();
        // dingPlayer is read by reflection; a playing player means the wake-up rang.
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(hud, "dingPlayer")).isPlaying());
        SpeechRecognizer command = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // The command round uses a new recognizer, not the wake one.
        assertNotSame(wake, command);
        shadowOf(command).triggerOnResults(results("张三"));
        // The chat is started from the service's context, so its own shadow holds the intent.
        Intent wx = next(() -> shadowOf(service).getNextStartedActivity());
        assertEquals("com.tencent.mm.ui.LauncherUI", wx.getComponent().getClassName());
        hud.onPowerClick();
        TestHost.idleMain();
        // Powering off destroys the wake recognizer.
        assertTrue(shadowOf(wake).isDestroyed());
    }

    /** Silence ends a round and listening goes on; busy (the microphone taken) ends it. */
    @Test
    public void wakeUpGoesOnAfterSilenceButNotWhenBusy() {
        HudManager.getInstance(app);
        TestHost.idleMain();
        SpeechRecognizer wake = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // A no-match round ends quietly: the wake recognizer still accepts the phrase that follows
        // and starts a command round.
        shadowOf(wake).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        shadowOf(wake).triggerOnResults(results("你好"));
        TestHost.idleMain();
        SpeechRecognizer command = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // Kept to compare by identity once the busy error has been fired.
        Intent started = shadowOf(command).getLastRecognizerIntent();
        assertNotSame(wake, command);
        shadowOf(wake).triggerOnError(SpeechRecognizer.ERROR_RECOGNIZER_BUSY);
        shadowOf(wake).triggerOnResults(results("你好"));
        TestHost.idleMain();
        // After the busy error a wake phrase starts nothing, so the command recognizer's last
        // intent is still the same object.
        assertSame(started, shadowOf(command).getLastRecognizerIntent());
    }
}
