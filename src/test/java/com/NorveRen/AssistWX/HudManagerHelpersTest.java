/*
 * Tests HudManager's nested listeners and helpers by driving the sources they register with under
 * Robolectric. These are location fixes, GPS status, the BLE scan and disconnect broadcasts, the
 * navigation engine's listeners, headset and screen broadcasts, audio focus, call state and the
 * proximity sensor. Each test starts a fresh manager after TestHost.prepare() and idles the main
 * looper so registrations finish. Private fields are read by reflection where no getter exists.
 * What goes to the connected device is read back from BleService's log, one line per write, each
 * starting with the device address and an arrow.
 */
package com.NorveRen.AssistWX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.amap.api.location.AMapLocation;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapNaviCameraInfo;
import com.amap.api.navi.model.AMapNaviTrafficFacilityInfo;
import com.amap.api.navi.model.NaviInfo;
import com.ble.ble.BleService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/** HudManager's nested helpers, from HudManager's own registrations to their effects. */
@RunWith(RobolectricTestRunner.class)
public class HudManagerHelpersTest {

    private Application app;
    private HudManager hm;

    @Before
    public void setUp() {
        app = TestHost.prepare();
        hm = start();
    }

    @After
    public void tearDown() {
        if (HudManager.peekInstance() != null) {
            HudManager.peekInstance().stopAll();
        }
    }

    private HudManager start() {
        HudManager m = HudManager.getInstance(app);
        // Idling runs the work posted to the main looper while the manager was created, before the
        // test acts.
        TestHost.idleMain();
        return m;
    }

    /**
     * An unchecked cast, so a field of the wrong type fails at the caller's assignment.
     */
    private static <T> T field(HudManager m, String name) {
        return ReflectionHelpers.getField(m, name);
    }

    /**
     * Camera at longitude 116.0 and latitude y, with fixed values of 60. In the first test, y =
     * 40.0045 sits north of the fixes at longitude 116.0.
     */
    private static AMapNaviCameraInfo cam(int type, int dist, double y) {
        return new AMapNaviCameraInfo(type, dist, 60, 116.0, y, new int[] {60});
    }

    private static AMapNaviTrafficFacilityInfo fac(int type, int dist, double y) {
        return new AMapNaviTrafficFacilityInfo(type, dist, 60, 116.0, y);
    }

    /**
     * Speed 10 m/s is 36 km/h, the value getSpeed() returns afterwards. The time is turned from
     * milliseconds into elapsed-realtime nanoseconds.
     */
    private static void fix(LocationManager lm, double lat, long time) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(116.0);
        l.setSpeed(10f);
        l.setElapsedRealtimeNanos(time * 1000000L);
        shadowOf(lm).simulateLocation(l);
        TestHost.idleMain();
    }

    /** The BLE device found by the scan is connected; returns its address. */
    private static String connectDevice(Application app) {
        BluetoothAdapter ad = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Passing a found device to the single LE scan callback makes the manager connect to it.
        shadowOf(ad).getSingleLeScanCallback().onLeScan(ad.getRemoteDevice("00:11:22:33:44:55"), -40, new byte[0]);
        TestHost.idleMain();
        return "00:11:22:33:44:55";
    }

    /** The lines that the BleService logged as written to the device. */
    private static List<String> written() {
        // All messages in order since the last ShadowLog.clear().
        return ShadowLog.getLogsForTag("BleService").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void gpsFixGivesSpeedAndShrinksCameraDistanceUntilPassedOnTheDevice() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        hm.startLocation();
        fix(lm, 40.0000, 1000L);
        // Nothing is written before a device is connected.
        assertTrue(written().isEmpty());
        String to = connectDevice(app) + " <- ";
        hm.updateCameraInfo(new AMapNaviCameraInfo[] {cam(1, 500, 40.0045)});
        fix(lm, 40.0010, 3000L);
        assertEquals(36, hm.getSpeed());
        int first = field(hm, "lastDistance");
        // 40.0045 − 40.0010 = 0.0035° of latitude, about 389 m at roughly 111 km per degree.
        assertTrue(first > 370 && first < 400);
        fix(lm, 40.0030, 5000L);
        int second = field(hm, "lastDistance");
        // 0.0015°, about 167 m.
        assertTrue(second > 150 && second < 180);
        fix(lm, 40.0046, 7000L);
        // At 40.0046 the camera is passed, so the alert time goes back to 0 and the device gets
        // METER=0 and cleared camera and limit.
        assertEquals(0L, hm.cameraAlertTime);
        assertEquals(List.of(to + "QV+CAMERA=1", to + "QV+METER=500", to + "QV+LIMIT=60",
                to + "QV+SPEED=38", to + "QV+METER=" + first, to + "QV+SPEED=38", to + "QV+METER=" + second,
                to + "QV+SPEED=38", to + "QV+METER=0", to + "QV+CAMERA=0", to + "QV+LIMIT=0"), written());
        shadowOf(lm).getGpsStatusListeners().get(0).onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
        // GPS_EVENT_STOPPED through the kept listener resets the speed to 0.
        assertEquals(0, hm.getSpeed());
    }

    @Test
    public void cameraAndFacilityChoice() {
        // nearest above 20 m, unless camera type 0 comes first
        hm.updateCameraInfo(new AMapNaviCameraInfo[] {cam(1, 15, 1), cam(1, 300, 2), cam(1, 120, 3)});
        // Of 15, 300 and 120 m, the 15 m camera is dropped and 120 m is the nearest left.
        assertEquals(120, (int) field(hm, "lastDistance"));
        hm.updateCameraInfo(new AMapNaviCameraInfo[] {cam(1, 50, 4), cam(0, 600, 5)});
        // The type-0 camera at 600 m wins over the nearer type-1 camera at 50 m.
        assertEquals(600, (int) field(hm, "lastDistance"));
        // Clears the shown camera alert before the facility lists are checked.
        hm.clearCameraAlert();
        hm.OnUpdateTrafficFacility(new AMapNaviTrafficFacilityInfo[] {fac(5, 15, 6), fac(5, 300, 7), fac(5, 120, 8)});
        assertEquals(120, (int) field(hm, "lastDistance"));
        // Facility type 4 at 600 m wins over type 5 at 50 m, as type 0 did for cameras.
        hm.OnUpdateTrafficFacility(new AMapNaviTrafficFacilityInfo[] {fac(5, 50, 9), fac(4, 600, 10)});
        assertEquals(600, (int) field(hm, "lastDistance"));
        // a single facility waits while an alert shows; unlisted broadcast types are dropped
        hm.OnUpdateTrafficFacility(fac(5, 400, 11));
        // Still 600: the list's alert is showing.
        assertEquals(600, (int) field(hm, "lastDistance"));
        hm.clearCameraAlert();
        hm.OnUpdateTrafficFacility(fac(3, 400, 12));
        // No alert was raised for type 3, so cameraAlertTime stays 0.
        assertEquals(0L, hm.cameraAlertTime);
        hm.OnUpdateTrafficFacility(fac(5, 400, 13));
        assertEquals(400, (int) field(hm, "lastDistance"));
    }

    @Test
    public void laneMaskAndIntervalCameraInNavigation() {
        // Mode 1 is navigation. The lane update has five lanes, and the mask is read back as 5.
        hm.setMode(1);
        hm.showLaneInfo(new AMapLaneInfo(5, new int[] {1, 1, 1, 1, 255}, new int[] {1, 255, 1, 255, 1}));
        assertEquals(5, (int) field(hm, "laneMask"));
        AMapNaviCameraInfo limit250 = new AMapNaviCameraInfo(2, 500, 0, 1, 1, new int[] {250});
        hm.updateIntervalCameraInfo(limit250, limit250, 2);
        // With 250 in the limit array, the interval limit is not turned on.
        assertFalse(field(hm, "speedLimitActive"));
        hm.updateIntervalCameraInfo(cam(2, 500, 1), cam(2, 900, 2), 2);
        // The same type-2 pair with a limit of 60 turns it on. A last argument of 3 then turns it
        // off.
        assertTrue(field(hm, "speedLimitActive"));
        hm.updateIntervalCameraInfo(cam(2, 500, 1), cam(2, 900, 2), 3);
        assertFalse(field(hm, "speedLimitActive"));
    }

    @Test
    public void navigationGuidanceReachesTheDeviceAndCruiseAlertsComeBackAfterIt() {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Map on with GPS enabled, a current city and one known place, so the destination can
        // resolve and navigation can start.
        hm.onMapClick();
        AMapLocation here = new AMapLocation("gps");
        here.setCity("北京市");
        hm.handleLocation(here);
        Address a = new Address(Locale.CHINA);
        a.setFeatureName("天安门");
        a.setLatitude(39.9);
        a.setLongitude(116.39);
        DeviceShadows.KnownPlaces.places.add(a);
        String to = connectDevice(app) + " <- ";
        ActivityController<RecogActivity> recog =
                Robolectric.buildActivity(RecogActivity.class, new Intent().putExtra("poi", "天安门")).setup();
        // Opening RecogActivity with a poi extra puts the manager in mode 1.
        assertTrue(TestHost.waitFor(() -> hm.getMode() == 1, 5000));
        // the engine reports to the listeners registered with it
        List<AMapNaviListener> engine = ReflectionHelpers.getField(AMapNavi.getInstance(app), "listeners");
        engine.forEach(l -> l.onNaviInfoUpdate(new NaviInfo(null, null, 2350, 2)));
        engine.forEach(l -> l.onNaviInfoUpdate(new NaviInfo(null, null, 850, 16)));
        engine.forEach(l -> l.showLaneInfo(new AMapLaneInfo(4, new int[] {1, 1, 1, 1}, new int[] {1, 255, 1, 255})));
        AMapNaviCameraInfo limit80 = new AMapNaviCameraInfo(2, 500, 80, 116.0, 1, new int[] {80});
        engine.forEach(l -> l.updateIntervalCameraInfo(limit80, limit80, 2));
        // Values 2350 with 2 and 850 with 16 go out as these DIR lines. Lanes and the interval
        // limit follow in the order they were reported.
        assertEquals(List.of(to + "DIR=2,23,1", to + "DIR=9,850,0", to + "LANE=4,5", to + "QV+LIMIT=80"), written());
        ShadowLog.clear();
        // Back and destroy end navigation: direction 255 and cleared camera, limit and lanes are
        // sent.
        recog.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        recog.destroy();
        assertEquals(List.of(to + "DIR=255,0,0", to + "QV+CAMERA=0", to + "QV+LIMIT=0", to + "LANE=0,0"), written());
        ShadowLog.clear();
        engine.forEach(l -> l.updateCameraInfo(new AMapNaviCameraInfo[] {cam(1, 500, 40.0045)}));
        // After navigation, cruise camera alerts reach the device again.
        assertEquals(List.of(to + "QV+CAMERA=1", to + "QV+METER=500", to + "QV+LIMIT=60"), written());
    }

    @Test
    public void idleRules() {
        // An unplugged headset starts the audio timer; 30 s later the trial ends (first launch).
        assertTrue(hm.trialMode);
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        TestHost.idleMain();
        // Plugging in (state 1) leaves the audio timer at 0; unplugging (state 0) starts it.
        assertEquals(0L, hm.btSinceTime);
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        TestHost.idleMain();
        assertNotEquals(0L, hm.btSinceTime);
        // The start is moved 31 s back instead of waiting, which puts it past the 30 s limit.
        hm.btSinceTime -= 31000L;
        hm.checkIdleTimeout();
        assertFalse(hm.trialMode);
        // The end of the trial keeps the same instance alive.
        assertSame(hm, HudManager.peekInstance());

        // BLE loss: 30 s later all stops, but not during navigation
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(BleService.ACTION_GATT_DISCONNECTED));
        TestHost.idleMain();
        assertNotEquals(0L, hm.bleLostTime);
        hm.bleLostTime -= 31000L;
        // naviMode 1 holds off the BLE-loss stop.
        hm.naviMode = 1;
        hm.checkIdleTimeout();
        assertSame(hm, HudManager.peekInstance());
        hm.naviMode = 0;
        hm.checkIdleTimeout();
        // Outside navigation the same lapse stops everything and clears the instance.
        assertNull(HudManager.peekInstance());

        // 3 min after the HUD was switched off all stops, on the UI timer's next tick
        hm = start();
        hm.onPowerClick();
        // idleSince is moved 181 s back, past 3 min. One second of looper time lets the UI timer
        // tick once.
        ReflectionHelpers.setField(hm, "idleSince", (long) field(hm, "idleSince") - 181000L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(HudManager.peekInstance());
    }

    @Test
    public void focusLossAndCallPauseAndProximityPressesVoiceKeyWhileScreenOn() {
        ShadowAudioManager.AudioFocusRequest focus =
                shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest();
        // At start the manager asks for transient focus that may duck. A transient loss then stops
        // the speech in progress.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, focus.durationHint);
        TextToSpeech speaking = ShadowTextToSpeech.getLastTextToSpeechInstance();
        speaking.speak("你好", TextToSpeech.QUEUE_ADD, null, null);
        ShadowTextToSpeech tts = shadowOf(speaking);
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(tts.isStopped());

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING);
        // A ringing call pauses the manager through its call listener.
        assertTrue(field(hm, "paused"));

        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5f);
        shadowOf(sm).addSensor(proximity);
        // Screen off followed by user present registers exactly one sensor listener, on the
        // proximity sensor. Screen off again removes it.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        TestHost.idleMain();
        assertEquals(1, shadowOf(sm).getListeners().size());
        assertTrue(shadowOf(sm).hasListener(shadowOf(sm).getListeners().get(0), proximity));
        // a hand over the phone in navigation: the voice key leaves mode 1
        Robolectric.setupService(AssistWXService.class).onServiceConnected();
        hm.setMode(1);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {0f}).build());
        assertTrue(TestHost.waitFor(() -> hm.getMode() == 0, 8000));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        TestHost.idleMain();
        assertTrue(shadowOf(sm).getListeners().isEmpty());
    }

    @Test
    public void bleScanConnectsThenHeadsetKeyAsksDestinationAndExitDisconnects() {
        String address = connectDevice(app);
        BluetoothAdapter ad = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Once a device is connected, the LE scan stops.
        assertTrue(shadowOf(ad).getLeScanCallbacks().isEmpty());
        assertTrue(hm.isBleConnected());
        assertEquals(address, hm.connectedDevice.getAddress());

        TestHost.press(KeyEvent.KEYCODE_HEADSETHOOK);
        // The headset key asks for a destination: mode 2 and a start of RecogActivity.
        assertEquals(2, hm.getMode());
        assertEquals(RecogActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        List<String> lost = new ArrayList<>();
        // Catches the disconnect broadcast so its address can be checked after stopAll().
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                lost.add(i.getStringExtra(BleService.EXTRA_ADDRESS));
            }
        }, new IntentFilter(BleService.ACTION_GATT_DISCONNECTED));
        // Fetched before stopAll() so its state can be read afterwards.
        KeyguardManager.KeyguardLock lock = field(hm, "keyguardLock");
        hm.stopAll();
        TestHost.idleMain();
        assertEquals(List.of("00:11:22:33:44:55"), lost);
        // the lock screen, the call listener and the BLE broadcasts are handed back
        assertTrue(((ShadowKeyguardManager.ShadowKeyguardLock) Shadow.extract(lock)).isEnabled());
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING);
        // Ringing no longer pauses, so the call listener is gone.
        assertFalse(field(hm, "paused"));
        // LocalBroadcastManager.sendBroadcast returns false when no receiver matches, which shows
        // the BLE receivers were unregistered.
        assertFalse(LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(BleService.ACTION_GATT_CONNECTED)));
    }

    @Test
    public void mapToggleAndDestinationThroughMapApp() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        hm.onMapClick();
        // With GPS enabled, a map click registers two location listeners, and a second click
        // removes both.
        assertEquals(2, shadowOf(lm).getRequestLocationUpdateListeners().size());
        hm.onMapClick();
        assertTrue(shadowOf(lm).getRequestLocationUpdateListeners().isEmpty());

        // A spoken destination in mode 2, with AMap's app installed
        PackageInfo amap = new PackageInfo();
        amap.packageName = "com.autonavi.minimap";
        // Installing this package lets a spoken destination open the external map app.
        shadowOf(app.getPackageManager()).installPackage(amap);
        Address a = new Address(Locale.CHINA);
        a.setFeatureName("天安门");
        a.setLatitude(39.9087);
        a.setLongitude(116.3975);
        DeviceShadows.KnownPlaces.places.add(a);
        hm.recognizerCallback.onReady();
        // onReady() sets the recognition time.
        assertTrue(TestHost.waitFor(() -> hm.getRecognitionTime() != 0L, 8000));
        hm.setMode(2);
        // A result in mode 2 resolves through the known places, switches to mode 1 and opens the
        // map app at that place's latitude and longitude.
        hm.recognizerCallback.onResult("天安门");
        assertTrue(TestHost.waitFor(() -> hm.getMode() == 1, 8000));
        Intent nav = shadowOf(app).getNextStartedActivity();
        assertEquals("com.autonavi.minimap", nav.getPackage());
        assertEquals("androidamap://navi?sourceApplication=com.NorveRen.AssistWX&lat=39.9087&lon=116.3975&dev=0&style=2",
                nav.getDataString());
    }
}
