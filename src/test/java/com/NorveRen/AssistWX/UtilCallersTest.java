/*
 * Robolectric tests of app classes that use the util package: the licence key check in
 * CheckPermissionsActivity and HudManager, the ordering of stored contacts in AssistWXService, and
 * the HUD voice that the speaker button switches on and off. Each test starts from
 * TestHost.prepare, so no HUD, service or broadcast singleton is carried over from an earlier
 * test.
 */
package com.NorveRen.AssistWX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Base64;

import com.NorveRen.AssistWX.util.ContactInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilCallersTest {

    // An RSA block that the embedded key does not open, and text that is no Base64
    private static final String WRONG = Base64.encodeToString(new byte[128], Base64.DEFAULT);
    private static final String GARBAGE = "no key here";

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = TestHost.prepare();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void tearDown() {
        // Only a test that built a HUD has a voice to release.
        if (HudManager.peekInstance() != null) HudManager.peekInstance().releaseVoice();
    }

    /**
     * Writes the key into external storage under AssistWX/key, which is the second place the tests
     * put a key after the "key" preference.
     */
    private void keyFile(String key) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "AssistWX");
        dir.mkdirs();
        Files.write(new File(dir, "key").toPath(), key.getBytes());
    }

    @Test
    public void checkKeyValidRefusesWrongKeysAndGarbage() throws Exception {
        CheckPermissionsActivity activity = Robolectric.buildActivity(CheckPermissionsActivity.class).create().get();
        assertFalse(activity.checkKeyValid("wrong"));
        // Each bad value is tried twice. First it is stored under "key" in the default
        // preferences. Then that entry is removed and the value is written as the key file. The
        // check must refuse it both times.
        for (String key : new String[]{WRONG, GARBAGE}) {
            prefs.edit().putString("key", key).commit();
            assertFalse(activity.checkKeyValid(""));
            prefs.edit().remove("key").commit();
            keyFile(key);
            assertFalse(activity.checkKeyValid(""));
            // A key refused from the file must not end up stored in the preferences.
            assertNull(prefs.getString("key", null));
        }
    }

    @Test
    public void hudManagerOpensLicenceScreenAfterTrialForWrongKeys() throws Exception {
        // The "try" preference set to "false" goes with the wrong key, so the licence screen is
        // expected rather than a trial.
        prefs.edit().putString("try", "false").putString("key", WRONG).commit();
        assertLicenceScreenOpens();
        // Releases the first HUD before the key-file case, so that case is checked by a HUD
        // obtained after the file was written.
        HudManager.peekInstance().release();
        prefs.edit().remove("key").commit();
        keyFile(GARBAGE);
        assertLicenceScreenOpens();
    }

    private void assertLicenceScreenOpens() {
        HudManager hud = HudManager.getInstance(app);
        // Clearing the queue means getNextStartedActivity returns the activity started by
        // showLicenseIfNeeded and not one started while the HUD was built.
        shadowOf(app).clearNextStartedActivities();
        assertTrue(hud.showLicenseIfNeeded());
        assertEquals(QuickHUDLicense.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void contactsAreSortedMostUsedThenMostRecent() {
        // The expected order 丙, 甲, 乙 differs from the stored order 甲, 乙, 丙, so the test fails if
        // onServiceConnected keeps contacts as read.
        prefs.edit().putInt("CONTACTS", 3).putString("CONTACT0", "甲:2:1:100")
                .putString("CONTACT1", "乙:0:1:900").putString("CONTACT2", "丙:1:2:500").commit();
        AssistWXService service = Robolectric.setupService(AssistWXService.class);
        service.onServiceConnected();
        List<String> names = new ArrayList<>();
        for (ContactInfo info : service.contacts) names.add(info.name);
        assertEquals(Arrays.asList("丙", "甲", "乙"), names);
    }

    @Test
    public void hudVoiceSpeaksOnlyWhileSpeakerIsOn() {
        HudManager hud = HudManager.getInstance(app); // speaker on by default
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Reports the engine as initialised by hand so that later text can reach the shadow's
        // spoken list.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        hud.speak("一");
        hud.onSpeakerClick(); // speaker button: off
        hud.speak("二");
        // While the speaker is off, neither direct speech ("二") nor navigation text ("三") may be
        // spoken, so both paths are checked.
        hud.voicePlayer.onGetNavigationText("三");
        hud.onSpeakerClick(); // on again
        hud.voicePlayer.onGetNavigationText("四");
        assertEquals(Arrays.asList("一", "四"), tts.getSpokenTextList());
    }
}
