/*
 * Tests the app's activities and how they link to HudManager and the accessibility service. setUp
 * grants the overlay permission by default, and tearDown stops any HUD left running. Helpers
 * connect the service, start auto mode to get a HUD, pop the next started activity and press back.
 * Each test builds an activity, clicks its views, and checks the started intents, preferences,
 * toasts, colours and result codes. Results between two activities are handed over by hand through
 * the shadows.
 */
package com.NorveRen.AssistWX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = TestHost.prepare();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Granted by default; the overlay test revokes it first.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        if (HudManager.peekInstance() != null) HudManager.peekInstance().stopAll();
    }

    /** The accessibility service connected. */
    private void connectService() {
        // setupService only creates the service, so onServiceConnected is called directly, as the
        // system would on binding.
        Robolectric.setupService(AssistWXService.class).onServiceConnected();
    }

    /** The HUD as the launcher starts it. */
    private HudManager startHud() {
        connectService();
        AssistWXService.getInstance().startAutoMode();
        // peekInstance can return null, so a null here means startAutoMode built no HUD.
        return HudManager.peekInstance();
    }

    private Intent next() {
        // Removes the intent from the shadow's queue, so each call returns the next started
        // activity once.
        return shadowOf(app).getNextStartedActivity();
    }

    private static void back(Activity a) {
        // Calls onKeyDown directly with a back-key down event, so the activity's own back handling
        // runs.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void launcherWithoutOverlayOpensItsSettings() {
        // Without the overlay permission the launcher shows a dialog; its positive button opens
        // that app's overlay settings, given as a package: URI.
        ShadowSettings.setCanDrawOverlays(false);
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.dialogue_positive).performClick();
        Intent intent = next();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        assertEquals("package:" + app.getPackageName(), intent.getDataString());
    }

    @Test
    public void launcherWithoutServiceAfterFirstRunAsksThenExits() {
        // first=false marks the first run as over, so a missing service leads to the "无障碍" prompt,
        // not the guide, and declining it finishes the launcher.
        prefs.edit().putBoolean("first", false).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.dialogue_message)).getText().toString().startsWith("无障碍"));
        dialog.findViewById(R.id.dialogue_negative).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void launcherWithServiceStartsHud() {
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        // Lists the service as package/class, the form the platform uses for enabled accessibility
        // services.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + AssistWXService.class.getName());
        connectService();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(HudManager.peekInstance());
        // The default is true, so this proves the launcher stored first=false.
        assertFalse(prefs.getBoolean("first", true));
    }

    @Test
    public void launcherOnFirstRunWithoutServiceOpensGuide() {
        // With no first flag stored and no service enabled, the launcher opens the QuickHUDSetting
        // guide.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(QuickHUDSetting.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void deviceKeyAsLicenceIsSavedButRefused() {
        // The license screen shows this ANDROID_ID as the device key.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1b2c3d4e5f6071");
        prefs.edit().putString("try", "false").commit();
        HudManager hud = startHud();
        // Asking for a route with try set to "false" opens the license screen, which the next
        // started intent builds.
        hud.navigateTo("天安门");
        QuickHUDLicense a = Robolectric.buildActivity(QuickHUDLicense.class, next()).setup().get();
        String deviceKey = ((TextView) a.findViewById(R.id.license_device_key)).getText().toString();
        assertEquals("5a1b2c3d4e5f6071", deviceKey);
        ((EditText) a.findViewById(R.id.license_key_edit)).setText(deviceKey);
        a.findViewById(R.id.license_confirm).performClick();
        // The key entered is stored even though it is refused with a toast, the screen stays open,
        // and the HUD still wants a license.
        assertEquals(deviceKey, prefs.getString("key", null));
        assertEquals("授权码无效", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertTrue(hud.showLicenseIfNeeded());
    }

    @Test
    public void positionGuideOpensLocationSettings() {
        // The extra has three colon-separated fields; the test expects the image from the position
        // drawable and the button to open location settings.
        Intent guide = new Intent().putExtra("setting", "设置位置信息权限:打开位置信息:position");
        QuickHUDSetting a = Robolectric.buildActivity(QuickHUDSetting.class, guide).setup().get();
        ImageView image = a.findViewById(R.id.setting_image);
        assertEquals(R.drawable.position, shadowOf(image.getDrawable()).getCreatedFromResId());
        a.findViewById(R.id.setting_button).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next().getAction());
    }

    @Test
    public void versionScreenShowsVersionName() {
        startHud().showVersion();
        QuickHUDWidget a = Robolectric.buildActivity(QuickHUDWidget.class, next()).setup().get();
        assertEquals("版本 1.0", ((TextView) a.findViewById(R.id.widget_version)).getText().toString());
    }

    @Test
    public void highspeedLocksAvoidSwitchesAndKeepsTheirValues() {
        // Both avoid options start true, and the test checks that they are still stored as true
        // while the highspeed switch disables them.
        prefs.edit().putBoolean("fee", true).putBoolean("noths", true).commit();
        NavigatorSettingActivity a = Robolectric.buildActivity(NavigatorSettingActivity.class).setup().get();
        a.highspeedButton.performClick();
        assertFalse(a.avoidFeeButton.isChecked() || a.avoidFeeButton.isEnabled());
        assertFalse(a.avoidHighspeedButton.isChecked() || a.avoidHighspeedButton.isEnabled());
        assertTrue(prefs.getBoolean("highspeed", false) && prefs.getBoolean("fee", false) && prefs.getBoolean("noths", false));
        a.highspeedButton.performClick();
        // Turning highspeed off again restores both switches as checked and enabled from the kept
        // values.
        assertTrue(a.avoidFeeButton.isChecked() && a.avoidFeeButton.isEnabled());
        assertTrue(a.avoidHighspeedButton.isChecked() && a.avoidHighspeedButton.isEnabled());
    }

    @Test
    public void plateSetInEditorShowsOnReturn() {
        NavigatorSettingActivity a = Robolectric.buildActivity(NavigatorSettingActivity.class).setup().get();
        a.carNoItem.getRightTextView().performClick();
        // Tapping the plate text starts the editor for a result with request code 0.
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(0, request.requestCode);
        CarNoSettingActivity editor = Robolectric.buildActivity(CarNoSettingActivity.class, request.intent).setup().get();
        ((EditText) editor.findViewById(R.id.setting_car_no_edit)).setText("京A12345");
        // Passes a null view, so the done handler must not use it.
        editor.OnClickDone(null);
        // Robolectric does not route results between separately built activities, so the editor's
        // code and intent are handed back by hand.
        shadowOf(a).receiveResult(request.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertEquals("京A12345", a.carNoItem.getRightTextView().getText().toString());
    }

    @Test
    public void nightSwitchResultCodes() {
        // Starting with mode true, one click changes night mode, so back returns RESULT_OK; two
        // clicks leave it where it began, so back returns RESULT_CANCELED.
        NavigatorSettingActivity changed = Robolectric.buildActivity(NavigatorSettingActivity.class,
                new Intent().putExtra("mode", true)).setup().get();
        changed.modeButton.performClick();
        back(changed);
        assertEquals(Activity.RESULT_OK, shadowOf(changed).getResultCode());
        NavigatorSettingActivity same = Robolectric.buildActivity(NavigatorSettingActivity.class).setup().get();
        same.modeButton.performClick();
        same.modeButton.performClick();
        back(same);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(same).getResultCode());
    }

    @Test
    public void trialDestinationEndsInGuidanceAndBackEndsIt() {
        Address place = new Address(Locale.CHINA);
        place.setFeatureName("天安门");
        place.setLatitude(39.9);
        place.setLongitude(116.39);
        // Adds the destination to the list the geocoder shadow answers from.
        DeviceShadows.KnownPlaces.places.add(place);
        prefs.edit().putBoolean("map_state", true).commit();
        HudManager hud = startHud();
        AMapLocation fix = new AMapLocation("gps");
        fix.setLatitude(39.98);
        fix.setLongitude(116.31);
        fix.setCity("北京市");
        // A Beijing fix must reach the HUD before navigateTo, so a route can be planned from it.
        hud.handleLocation(fix);
        hud.navigateTo("天安门");
        RecogActivity a = Robolectric.buildActivity(RecogActivity.class, next()).setup().get();
        TextView state = a.findViewById(R.id.recog_state);
        // Guidance starts on its own within 5000 ms, shown by mode 1 and the state text.
        assertTrue(TestHost.waitFor(() -> hud.getMode() == 1, 5000));
        assertEquals("导航中", state.getText().toString());
        // Settings changed the night mode: dark colours
        a.findViewById(R.id.recog_setting).performClick();
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        // The settings request carries mode false, and a RESULT_OK reply switches the screen to a
        // black background.
        assertFalse(request.intent.getBooleanExtra("mode", true));
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(Color.BLACK, ((ColorDrawable) a.findViewById(R.id.recog_root).getBackground()).getColor());
        back(a);
        // Leaving the guidance screen resets the HUD to mode 0.
        assertEquals(0, hud.getMode());
    }
}
