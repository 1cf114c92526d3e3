/*
 * Drives a floating overlay and a BLE head-up display from phone location and navigation data.
 * AMap fixes, platform GPS and AMapNavi callbacks become short text lines ending in carriage
 * return and line feed (speed, turn, lane, camera, distance and limit), which send writes to the
 * connected device. getInstance stores the Context in a static field before construction. The
 * constructor then uses it to load preferences, build the overlay, bind BleService, register
 * receivers and listeners and take locks, and release undoes all of this before clearing the
 * singleton. Binding the service starts an LE scan whose first result is connected, and
 * LocalReceiver's link state gates every line. Voice recognition runs on its own HandlerThread and
 * turns results into a destination search or a contact lookup through AssistWXService, while a
 * one-second main-looper timer collapses the overlay and applies idle timeouts that can end
 * everything through stopAll.
 */
package com.NorveRen.AssistWX;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationClientOption.AMapLocationMode;
import com.amap.api.location.AMapLocationClientOption.AMapLocationProtocol;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.model.AMapCalcRouteResult;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapModelCross;
import com.amap.api.navi.model.AMapNaviCameraInfo;
import com.amap.api.navi.model.AMapNaviCross;
import com.amap.api.navi.model.AMapNaviInfo;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviRouteNotifyData;
import com.amap.api.navi.model.AMapNaviTrafficFacilityInfo;
import com.amap.api.navi.model.AMapServiceAreaInfo;
import com.amap.api.navi.model.AimLessModeCongestionInfo;
import com.amap.api.navi.model.AimLessModeStat;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;
import com.amap.api.services.weather.LocalWeatherForecastResult;
import com.amap.api.services.weather.LocalWeatherLiveResult;
import com.amap.api.services.weather.WeatherSearch;
import com.amap.api.services.weather.WeatherSearch.OnWeatherSearchListener;
import com.amap.api.services.weather.WeatherSearchQuery;
import com.autonavi.tbt.TrafficFacilityInfo;
import com.ble.ble.BleService;
import com.NorveRen.AssistWX.recog.HandlerRecognizerCallback;
import com.NorveRen.AssistWX.recog.Recognizer2;
import com.NorveRen.AssistWX.recog.RecognizerCallback;
import com.NorveRen.AssistWX.recog.RecognizerParams;
import com.NorveRen.AssistWX.util.Base64Decoder;
import com.NorveRen.AssistWX.util.ConnectionManager;
import com.NorveRen.AssistWX.util.CryptoUtil;
import com.NorveRen.AssistWX.util.ToastHelper;
import com.NorveRen.AssistWX.widget.HudEventListener;
import com.NorveRen.AssistWX.widget.HudState;
import com.NorveRen.AssistWX.widget.HudStateListener;
import com.NorveRen.AssistWX.widget.HudView;
import com.NorveRen.AssistWX.widget.HudViewBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchProviderException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One object serves as the overlay's event and state listener, the navigation listener and the
 * weather listener, so all their callbacks share the fields below. Many entry points are
 * synchronized on it because callbacks arrive from the main looper and from the record thread.
 */
public class HudManager
        implements HudEventListener, HudStateListener,
                   AMapNaviListener, OnWeatherSearchListener {

    // ---- static / singleton ----
    public static Context context;
    /**
     * Singleton handle. getInstance fills it only after storing the Context in the static context
     * field, which every method here reads. release clears it, so the next getInstance builds a
     * fresh manager that registers everything again.
     */
    public static HudManager instance;

    // ---- flags ----
    boolean useDefaultPosition;
    /**
     * Map switch, loaded from the map_state preference in showHudAt and toggled by onMapClick.
     * refreshState starts location only when this and licensed are both true.
     */
    private boolean mapEnabled;
    private boolean speakerOn;
    /**
     * Auto-start switch from the auto_state preference; in this class it is only toggled, saved
     * and mirrored on the overlay.
     */
    private boolean autoState;
    /**
     * Result of checkLicense at construction, or the value passed to setLicensed. It gates
     * location start in refreshState, saving map_state in onMapClick and, together with trialMode,
     * showLicenseIfNeeded.
     */
    private boolean licensed;
    /**
     * Mirrors whether sensorListener is registered, so setSensorListening registers at most once
     * and unregisters only what it registered.
     */
    private boolean sensorRegistered;
    private boolean locationStarted;
    /**
     * True from the service connection until stopScan; LeScanHandler ignores scan results while it
     * is false.
     */
    private boolean scanActive;
    boolean scanPending;

    // ---- state ----
    public int naviMode;
    /**
     * Feature level. At 2 and above, weather queries run and turn and lane lines are sent during
     * navigation, while the camera distance line is kept to non-navigation modes.
     */
    public int edition = 2;
    private int level;
    /**
     * Correction loaded from the speed preference and applied in handleLocation; see the worked
     * example there.
     */
    private int speedThreshold;
    /**
     * Speed in km/h from the platform GPS listener, set to zero when GPS stops, and read by
     * getSpeed. handleLocation works with its own local speed and never writes this field.
     */
    private int speed;

    /**
     * Whether the HUD is switched on. refreshState sets it, onPowerClick toggles it and stopAll
     * clears it, and each change is pushed to the overlay and to AssistWXService.
     */
    boolean active;
    /**
     * BLE link state, kept by LocalReceiver; send drops every protocol line while it is false.
     */
    boolean bleConnected;
    boolean stopped;
    /**
     * Set on a first run that has no try preference or one holding true. It lets
     * showLicenseIfNeeded pass without a license, and checkIdleTimeout clears it 30 s after
     * headset audio is lost outside navigation.
     */
    boolean trialMode;
    /**
     * Set by refreshState when A2DP, SCO or a wired headset is on. While it is true, the power-off
     * idle stop and the headset-loss branch of checkIdleTimeout cannot fire. Nothing in this class
     * sets it back to false.
     */
    boolean btAudioOn;
    /**
     * When true, onNaviInfoUpdate sends only every other update and shouldSpeak returns false.
     */
    boolean skipAlternate;
    /**
     * While true, handleLocation drops every fix before any processing.
     */
    boolean locationPaused;
    boolean running = true;
    boolean pendingSince;

    // ---- objects ----
    SharedPreferences prefs;
    /**
     * Floating overlay, null before showHudAt and after closeHud. UiHandler stops rescheduling
     * itself once this is null.
     */
    private HudView hudView;
    /**
     * Created by initRecognizer only when the record thread exists. Without the RECORD_AUDIO
     * permission it stays null, and every recognition call then does nothing.
     */
    protected Recognizer2 recognizer;
    protected RecognizerCallback recognizerCallback;
    /**
     * Speech output. Besides speaking, it is added to and removed from the navigation engine as a
     * listener next to this manager, and releaseVoice frees it.
     */
    ToastHelper voicePlayer;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Navigation engine, obtained in startLocation and destroyed and nulled in stopLocation.
     * setMode switches it between aimless mode and route navigation.
     */
    AMapNavi naviEngine;
    /**
     * Device resolved from the address in the GATT-connected broadcast; send and release use its
     * address.
     */
    BluetoothDevice connectedDevice;

    // ---- timestamps ----
    long startTime;
    /**
     * Set at session start and by startGpsTracking. handleLocation compares each fix time against
     * it plus 5 s for the zero-speed line and plus 3 s for alert distance tracking.
     */
    long lastSpeedTime;
    long lastTrafficTime;
    /**
     * Time the BLE link was lost, 0 when no timer is running. While the link stays down outside
     * navigation, checkIdleTimeout stops everything 30 s after this time.
     */
    long bleLostTime;
    /**
     * Time headset audio was lost, 0 when no timer is running. ScreenReceiver sets and clears it,
     * and checkIdleTimeout ends the trial 30 s after it.
     */
    long btSinceTime;
    long sessionStart;
    long pendingCount;
    /**
     * Start of the trial, recorded when the constructor turns trialMode on.
     */
    long tryStartTime;
    /**
     * Start time of the current camera or facility alert, 0 when there is none. While it is
     * non-zero, each fix is checked against the alert point and the single-facility callback is
     * ignored.
     */
    long cameraAlertTime;
    private long lastLocationTime;

    // ---- counters ----
    int idleCount;
    /**
     * Both the initial value and the value stopScan restores are -999.
     */
    int lastErrorCode = -999;
    int spareA;
    int spareB;

    // ---- last camera position ----
    private double lastPointX;
    /**
     * lastPointX and lastPointY are the coordinates of the last alert point. updateDistanceFrom
     * builds LatLng(lastPointY, lastPointX), so Y is latitude and X is longitude. A new alert is
     * accepted only when its point differs from these.
     */
    private double lastPointY;
    /**
     * Distance in metres to the alert point at the last update; updateDistanceFrom only lowers it
     * while the alert lasts.
     */
    private int lastDistance;

    // ---- weather ----
    String lastCity;
    /**
     * Time of the last weather query, 0 before the first. handleLocation queries on the first good
     * fix and again once 86,400,000 ms (24 h) have passed.
     */
    private long weatherQueryTime;

    // ---- location ----
    private AMapLocation lastLocation;
    /**
     * Non-null exactly while location is started; startLocation returns early when it is already
     * set.
     */
    private AMapLocationClient locationClient;
    private AMapLocationClientOption locationOption;
    /**
     * Platform location manager, used for raw GPS speed and GPS status alongside the AMap client.
     */
    private LocationManager locationManager;

    // ---- recognition ----
    private Handler recogHandler;
    /**
     * Background thread named AssitWXR. recogHandler runs on its looper and also receives
     * proximity-sensor events and media-key callbacks, which keeps their sleeping work off the
     * main thread.
     */
    public HandlerThread recordThread;
    /**
     * Start parameters for recognizer.start, filled by initRecognizer and emptied by
     * cleanupRecognizer.
     */
    Map<String, Object> recogParams;

    // ---- android system objects ----
    private MediaSessionCompat mediaSession;
    private PowerManager.WakeLock wakeLock;
    private KeyguardManager.KeyguardLock keyguardLock;
    private MediaPlayer dingPlayer;
    private AudioManager.OnAudioFocusChangeListener audioFocusListener;

    // ---- callback objects ----
    private SensorEventListener sensorListener;
    private final ServiceConnection serviceConnection;
    private final BroadcastReceiver localReceiver;
    private BluetoothAdapter.LeScanCallback scanCallback;
    PhoneStateListener phoneListener;
    private BroadcastReceiver screenReceiver;
    private LocationListener gpsLocationListener;
    GpsStatus.Listener gpsStatusListener;
    AMapLocationListener amapListener;
    /**
     * Main-looper timer for the auto-hide and idle checks. showHudAt starts it only when it is
     * null, and closeHud and release drop it.
     */
    UiHandler uiHandler;
    private NotificationManager notificationManager;
    /**
     * Set after the notification channel is created, so buildNotification creates the channel once
     * per manager.
     */
    boolean channelCreated;

    // ---- private state ----
    private boolean speedLimitActive;
    private boolean routeValid;
    /**
     * Time the overlay expanded, 0 otherwise; checkAutoHide collapses the overlay 5 s after it.
     */
    private long expandTime;
    /**
     * Time the HUD was switched off with the power button, 0 while it is on; checkIdleTimeout
     * stops everything 3 min after it.
     */
    private long idleSince;
    /**
     * Counts onNaviInfoUpdate calls that pass the mode and edition test, and its parity decides
     * which updates skipAlternate drops. setMode resets it when navigation starts.
     */
    private long naviStepCounter;
    private int noGuideCount;
    private int naviStep;
    private boolean paused;
    /**
     * Last lane mask sent by showLaneInfo.
     */
    private int laneMask;
    private String guideText;
    private long limitStartTime;
    /**
     * limitStartTime and limitDuration describe the interval-camera limit window. State 2 sets
     * them to now and 10 s, and state 3 and resetCamera clear them.
     */
    private long limitDuration;
    /**
     * Time the recognizer reported ready, set from VoiceResultHandler; resetRecognitionTime zeroes
     * it.
     */
    private long recognitionTime;

    // --------------------------------------------------------------------
    // Init
    // --------------------------------------------------------------------

    public HudManager() {
        // Runs only through getInstance, which stores the static context first. The callback
        // objects are built before any registration so the setup below can hand them to the
        // system, and release later unregisters these same objects.
        pendingCount = 0L;
        pendingSince = false;
        cameraAlertTime = 0L;
        startTime = 0L;
        idleCount = 0;
        pendingCount = 0;
        spareA = 0;
        spareB = 0;
        recogParams = new HashMap<>();
        sensorRegistered = false;

        sensorListener = new SensorEventForwarder(this);

        serviceConnection = new AssistServiceConnection(this);

        localReceiver = new LocalReceiver(this);

        scanCallback = new LeScanHandler(this);

        notificationManager = null;
        channelCreated = false;

        phoneListener = new PhoneStateHandler(this);

        screenReceiver = new ScreenReceiver(this);

        gpsLocationListener = new GpsListener(this);

        gpsStatusListener = new GpsStatusHandler(this);

        amapListener = new AMapLocationHandler(this);

        audioFocusListener = new AudioFocusListener(this);

        bleLostTime = 0L;
        btSinceTime = 0L;
        bluetoothAdapter = null;
        voicePlayer = null;

        // A new instance has not set useDefaultPosition yet, so construction goes through the else
        // branch.
        if (useDefaultPosition) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            int x = prefs.getInt("position_x", 100);
            int y = prefs.getInt("position_y", dm.heightPixels / 2);
            showHudAt(x, y);
            bleLostTime = 0L;
            btSinceTime = 0L;
            licensed = checkLicense("");
            refreshState();
        } else {
            // Preferences must be loaded before showHudAt, which reads the saved switches, the
            // speed correction and the position from them.
            prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // One receiver takes all these actions. ScreenReceiver acts on the two headset
            // actions, screen off and user present, and ignores the rest.
            IntentFilter screenFilter = new IntentFilter();
            screenFilter.addAction("android.intent.action.SCREEN_ON");
            screenFilter.addAction("android.intent.action.SCREEN_OFF");
            screenFilter.addAction("android.intent.action.USER_PRESENT");
            screenFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
            screenFilter.addAction("android.intent.action.TIME_TICK");
            screenFilter.addAction("android.intent.action.HEADSET_PLUG");
            screenFilter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
            context.registerReceiver(screenReceiver, screenFilter);

            locationStarted = true;

            BluetoothManager btManager = (BluetoothManager)
                    context.getSystemService(Context.BLUETOOTH_SERVICE);
            // Kept for the LE scan started once the service binds, and for resolving the connected
            // address in LocalReceiver.
            bluetoothAdapter = btManager.getAdapter();

            Intent bleServiceIntent = new Intent(context, BleService.class);
            // BIND_AUTO_CREATE starts the BLE service if it is not already
            // running. It is unbound in release().
            context.bindService(bleServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

            LocalBroadcastManager bcManager =
                    LocalBroadcastManager.getInstance(context);
            // Link-state broadcasts from the BLE service arrive here through the local broadcast
            // manager, not through the system.
            bcManager.registerReceiver(localReceiver, createBleFilter());

            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            int x = prefs.getInt("position_x", 100);
            // Saved overlay position. With nothing saved, x is 100 and y is half the screen
            // height, for example 960 on a 1920-pixel-high display.
            int y = prefs.getInt("position_y", dm.heightPixels / 2);

            // showHudAt builds the overlay, loads the settings and starts UiHandler, which shows
            // it; showHudIfHidden covers an overlay that is still hidden.
            showHudAt(x, y);
            showHudIfHidden();

            // Each system hook below is set up only when its permission is held. Otherwise its
            // field stays null and release skips it.
            if (CheckPermissionsActivity.hasPermission(context, "android.permission.WAKE_LOCK")) {
                PowerManager pm = (PowerManager)
                        context.getSystemService(Context.POWER_SERVICE);
                // The lock is held until release() frees it.
                wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
                        | PowerManager.ON_AFTER_RELEASE | PowerManager.PARTIAL_WAKE_LOCK, "QuickHUD");
                wakeLock.acquire();
            }
            if (CheckPermissionsActivity.hasPermission(context, "android.permission.DISABLE_KEYGUARD")) {
                KeyguardManager km = (KeyguardManager)
                        context.getSystemService(Context.KEYGUARD_SERVICE);
                keyguardLock = km.newKeyguardLock("QuickHUD");
                keyguardLock.disableKeyguard();
            }

            if (CheckPermissionsActivity.hasPermission(context, "android.permission.READ_PHONE_STATE")) {
                TelephonyManager tm = (TelephonyManager)
                        context.getSystemService(Context.TELEPHONY_SERVICE);
                tm.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
            }

            // The session clock and the speed clock start together; handleLocation measures its 5
            // s and 3 s windows from lastSpeedTime.
            sessionStart = System.currentTimeMillis();
            lastSpeedTime = sessionStart;

            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Abandoned in release(); a loss reaches AudioFocusListener.
            am.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);

            // showHudAt loaded speakerOn just above, so speech starts in the saved state.
            voicePlayer = ToastHelper.getInstance(context);
            voicePlayer.setOn(speakerOn);

            // Creates recogHandler. The media session below and the sensor registration in
            // refreshState use it when it exists.
            startVoiceThread();

            // Headset and car keys, on the recognition thread when there is one: both key methods
            // sleep, and navigation needs a Looper thread. Released in release().
            mediaSession = new MediaSessionCompat(context, "QuickHUD");
            mediaSession.setCallback(new MediaKeyCallback(), recogHandler);
            mediaSession.setActive(true);

            // Short sound played by playDing; it is created once and freed in release.
            if (dingPlayer == null) {
                dingPlayer = MediaPlayer.create(context, R.raw.ding);
                dingPlayer.setLooping(false);
            }

            // Needs prefs, loaded above, for the stored key.
            licensed = checkLicense("");

            // A first run, with no try value or with true, starts the trial and writes false.
            // Later instances therefore start without trial unless a license is found.
            String tryVal = prefs.getString("try", null);
            if (tryVal == null || tryVal.equals("true")) {
                trialMode = true;
                prefs.edit().putString("try", "false").apply();
                tryStartTime = System.currentTimeMillis();
            }
            // Marks the HUD active and brings speech, the service, the overlay, location and the
            // proximity sensor in line with the loaded settings.
            refreshState();
        }
    }

    /**
     * Local broadcast actions from the BLE service. LocalReceiver handles connect, disconnect,
     * error and timeout and ignores the others.
     */
    private IntentFilter createBleFilter() {
        IntentFilter f = new IntentFilter();
        f.addAction(".LeProxy.ACTION_GATT_CONNECTED");
        f.addAction(".LeProxy.ACTION_GATT_DISCONNECTED");
        f.addAction(".LeProxy.ACTION_CONNECT_ERROR");
        f.addAction(".LeProxy.ACTION_CONNECT_TIMEOUT");
        f.addAction(".LeProxy.ACTION_GATT_SERVICES_DISCOVERED");
        f.addAction(".LeProxy.ACTION_DATA_AVAILABLE");
        f.addAction(".LeProxy.ACTION_MTU_CHANGED");
        return f;
    }

    /**
     * Synchronized and guarded by scanActive, so a call after the first stop does nothing. It also
     * clears scanPending and resets lastErrorCode.
     */
    private synchronized void stopScan() {
        if (scanActive) {
            scanActive = false;
            scanPending = false;
            lastErrorCode = -999;
            bluetoothAdapter.stopLeScan(scanCallback);
        }
    }

    /**
     * Undoes the constructor and later setup in turn: recognition thread, media session, audio
     * focus, sound, receivers, phone listener, overlay, timer, locks, BLE link, scan and service
     * binding, then speech and location through releaseVoice. Clearing instance last lets
     * getInstance build a new manager.
     */
    final void release() {
        cleanupRecognizer();
        releaseMediaSession();
        abandonAudioFocus();

        if (dingPlayer != null) {
            dingPlayer.stop();
            dingPlayer.release();
            dingPlayer = null;
        }

        // Unregistering a receiver that is not registered throws IllegalArgumentException, so
        // release runs once per manager; stopAll calls it once, and instance is null afterwards.
        context.unregisterReceiver(screenReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(localReceiver);
        ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_NONE);

        if (hudView != null) {
            closeHud();
        }

        // refreshState reloads prefs when it finds them null.
        prefs = null;

        if (uiHandler != null) {
            uiHandler.removeCallbacks(null);
            uiHandler = null;
        }

        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }

        if (keyguardLock != null) {
            keyguardLock.reenableKeyguard();
        }

        // The device is disconnected while the service is still bound; unbindService comes later.
        if (bleConnected && connectedDevice != null) {
            ConnectionManager.getInstance().disconnect(connectedDevice.getAddress());
        }

        if (scanActive) {
            stopScan();
        }

        context.unbindService(serviceConnection);

        cameraAlertTime = 0L;
        releaseVoice();

        instance = null;
    }

    /**
     * Continuous high-accuracy fixes every 1 s, with GPS preferred and no distance filter.
     * Addresses are requested because handleLocation needs the city for weather and
     * searchInputTips needs the city code.
     */
    private AMapLocationClientOption createLocationOption() {
        AMapLocationClientOption opt = new AMapLocationClientOption();
        opt.setLocationMode(AMapLocationMode.Hight_Accuracy);
        opt.setGpsFirst(true);
        opt.setHttpTimeOut(30000L);
        opt.setInterval(1000L);
        opt.setNeedAddress(true);
        opt.setOnceLocation(false);
        opt.setOnceLocationLatest(false);
        // The protocol setter is static, so it applies to every AMap location client and not just
        // this option.
        AMapLocationClientOption.setLocationProtocol(AMapLocationProtocol.HTTP);
        opt.setSensorEnable(false);
        opt.setWifiScan(true);
        opt.setLocationCacheEnable(true);
        opt.setDeviceModeDistanceFilter(0.0F);
        return opt;
    }

    @SuppressLint("NewApi")
    private Notification buildNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            if (notificationManager == null) {
                notificationManager = (NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            String channelId = context.getPackageName();
            if (!channelCreated) {
                NotificationChannel channel = new NotificationChannel(
                        channelId, "BackgroundLocation", NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableLights(true);
                channel.setLightColor(Color.BLUE);
                channel.setShowBadge(true);
                notificationManager.createNotificationChannel(channel);
                channelCreated = true;
            }
            builder = new Notification.Builder(context.getApplicationContext(), channelId);
        } else {
            builder = new Notification.Builder(context.getApplicationContext());
        }

        builder.setSmallIcon(R.mipmap.ic_launcher)
               .setContentTitle("\u5fae\u8a00\u5fae\u8bed")
               .setContentText("\u6b63\u5728\u540e\u53f0\u8fd0\u884c")
               .setWhen(System.currentTimeMillis());

        Notification n;
        // build() exists from API 16; older versions use getNotification().
        if (Build.VERSION.SDK_INT >= 16) {
            n = builder.build();
        } else {
            n = builder.getNotification();
        }
        return n;
    }

    /** Hands a protocol line to the HUD device while the BLE link is up. */
    private void send(String line) {
        // Lines are plain text ending in carriage return and line feed, such as QV+SPEED=42. While
        // the link is down they are dropped, not queued.
        if (bleConnected && connectedDevice != null) {
            ConnectionManager.getInstance().send(connectedDevice.getAddress(), line);
        }
    }

    @TargetApi(21)
    private void releaseMediaSession() {
        if (mediaSession != null) {
            mediaSession.setCallback(null);
            mediaSession.setActive(false);
            mediaSession.release();
            mediaSession = null;
        }
    }

    // --------------------------------------------------------------------
    // Recognition
    // --------------------------------------------------------------------

    final void pauseRecognition() {
        // Stops listening without setting paused, unlike suspendRecognition.
        if (recognizer != null) {
            recognizer.stop();
        }
    }

    /**
     * Frees the recognizer, then quits the record thread's looper. recogHandler is nulled, so a
     * later sensor registration falls back to the main thread. The listening indicator is cleared
     * last.
     */
    private void cleanupRecognizer() {
        if (recognizer != null) {
            recognizer.release();
            recognizer = null;
        }
        recogParams.clear();
        if (recordThread != null) {
            recogHandler.getLooper().quit();
            recordThread = null;
            recogHandler.removeCallbacks(null);
            recogHandler = null;
        }
        setHudListening(false);
    }

    private boolean isRecognitionEnabled() {
        // Always allows recognition
        return true;
    }

    /**
     * Requires recogHandler, which startVoiceThread sets just before. HandlerRecognizerCallback
     * posts recognizer events to it, where VoiceResultHandler reads them. This runs once per
     * recognizer, and recognition only starts through sendRecognitionParams.
     */
    private void initRecognizer() {
        if (recognizer == null) {
            recogParams.clear();
            recognizerCallback = new HandlerRecognizerCallback(recogHandler);
            recognizer = new Recognizer2(context, recognizerCallback);
            Map<String, Object> recogConfig = RecognizerParams.getConfig();
            recognizer.setConfig(recogConfig);
            // Stored for sendRecognitionParams, which passes the whole map to recognizer.start.
            recogParams.put("pid", 1536);
            recogParams.put("vad", "dnn");
            recogParams.put("vad.endpoint-timeout", 2000);
            recogParams.put("accept-audio-data", false);
            recogParams.put("accept-audio-volume", false);
        }
    }

    private void showHudIfHidden() {
        synchronized (hudView) {
            if (hudView != null && !hudView.isShowing()) {
                hudView.show();
            }
        }
    }

    /**
     * Brings every part in line with a running HUD. It clears btSinceTime so the headset-loss
     * timer starts over, and it reopens the overlay at its saved position when closeHud has left
     * useDefaultPosition set.
     */
    private void refreshState() {
        btSinceTime = 0L;

        if (voicePlayer != null) {
            voicePlayer.setOn(speakerOn);
        }

        active = true;

        if (AssistWXService.getInstance() != null) {
            AssistWXService.getInstance().setMuted(speakerOn);
            AssistWXService.getInstance().setRunning(active);
        }

        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }

        if (useDefaultPosition) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            int x = prefs.getInt("position_x", 100);
            int y = prefs.getInt("position_y", dm.heightPixels / 2);
            showHudAt(x, y);
        }

        if (hudView != null) {
            hudView.setRunning(active);
        }

        // Location needs both the map switch and a license.
        if (mapEnabled && licensed) {
            startLocation();
        }

        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        am.setMode(AudioManager.MODE_NORMAL);

        BluetoothManager btMgr = (BluetoothManager)
                context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter btAdapter = btMgr.getAdapter();
        int headsetState = btAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);

        boolean wiredOn = am.isWiredHeadsetOn();
        // A2DP, SCO or a wired headset each count as audio output, and this is the only place in
        // the class that sets the flag.
        if (am.isBluetoothA2dpOn() || am.isBluetoothScoOn() || wiredOn) {
            btAudioOn = true;
        }

        KeyguardManager km = (KeyguardManager)
                context.getSystemService(Context.KEYGUARD_SERVICE);
        // While the keyguard restricts input the sensor stays off; ScreenReceiver turns it on at
        // USER_PRESENT.
        if (!km.inKeyguardRestrictedInputMode()) {
            setSensorListening(true);
        }
    }

    /**
     * Runs once. The recordThread check keeps a second call from starting another thread, and
     * without RECORD_AUDIO nothing is created and recognition stays off.
     */
    private void startVoiceThread() {
        if (CheckPermissionsActivity.hasPermission(context, "android.permission.RECORD_AUDIO")
                && recordThread == null) {
            recordThread = new HandlerThread("AssitWXR");
            recordThread.start();
            recogHandler = new VoiceResultHandler(this, recordThread.getLooper());
            initRecognizer();
        }
    }

    final void resetRecognitionTime() {
        recognitionTime = 0L;
    }

    // --------------------------------------------------------------------
    // Public API
    // --------------------------------------------------------------------

    public static HudManager getInstance(Context ctx) {
        // ctx is used only when no instance exists; later calls return the existing manager
        // whatever context they pass.
        if (instance == null) {
            context = ctx;
            instance = new HudManager();
        }
        return instance;
    }

    public static HudManager peekInstance() {
        // Does not create a manager: it returns null before the first getInstance and after
        // release.
        return instance;
    }

    public void showVersion() {
        Intent intent = new Intent();
        intent.putExtra("version", true);
        intent.setClass(context.getApplicationContext(), QuickHUDWidget.class);
        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a
        // non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void abandonAudioFocus() {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(audioFocusListener);
    }

    public void sendRecognitionParams() {
        // Starts a recognition session with the stored parameters, and does nothing when there is
        // no recognizer.
        if (isRecognitionEnabled() && recognizer != null && recogParams != null) {
            recognizer.start(recogParams);
        }
    }

    public void suspendRecognition() {
        // Stops recognition and marks it paused; resumeRecognition restarts it and clears the
        // flag. A ringing or answered call reaches this through PhoneStateHandler.
        paused = true;
        if (recognizer != null) {
            recognizer.stop();
        }
    }

    public void resumeRecognition() {
        sendRecognitionParams();
        paused = false;
    }

    public void stopAll() {
        // Stops location first, switches the HUD off everywhere, closes the overlay, then
        // releases. Afterwards instance is null and getInstance makes a new manager.
        stopLocation();
        active = false;
        if (voicePlayer != null) {
            voicePlayer.setOn(false);
        }
        if (AssistWXService.getInstance() != null) {
            AssistWXService.getInstance().setRunning(active);
        }
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        BluetoothManager btMgr = (BluetoothManager)
                context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter btAdapter = btMgr.getAdapter();
        int btState = btAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
        if (hudView != null) {
            hudView.setRunning(active);
        }
        setSensorListening(false);
        // closeHud nulls hudView, so release skips its own overlay close.
        closeHud();
        running = false;
        release();
    }

    public long getRecognitionTime() {
        return recognitionTime;
    }

    public synchronized void playDing() {
        if (dingPlayer != null) {
            dingPlayer.start();
        }
    }

    public boolean showLicenseIfNeeded() {
        // Opens the license activity and returns true only when neither the trial nor a license
        // applies. Callers such as onMapClick and navigateTo return early on true.
        boolean show = false;
        if (!trialMode && !licensed) {
            Intent intent = new Intent(context, QuickHUDLicense.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            show = true;
        }
        return show;
    }

    // --------------------------------------------------------------------
    // AMapNaviListener implementation
    // --------------------------------------------------------------------

    @Override
    public synchronized void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo info) {
        // Acts only when no alert is running, so this single-facility callback never replaces an
        // active alert.
        if (cameraAlertTime == 0L) {
            handleTrafficInfo(info);
        }
    }

    @Override
    public void OnUpdateTrafficFacility(TrafficFacilityInfo info) {
    }

    @Override
    public synchronized void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo[] infos) {
        // Picks one facility from the array. If none has type 4, the nearest entry farther than 20
        // m and closer than 999 m wins; for distances 15, 300 and 120 m the result is the 120 m
        // entry. Unlike the single overload, it does not wait for a running alert to end.
        AMapNaviTrafficFacilityInfo best = null;
        int bestDist = 999;

        if (infos.length > 0) {
            if (infos.length == 1) {
                best = infos[0];
            } else {
                for (AMapNaviTrafficFacilityInfo info : infos) {
                    int type = info.getBroadcastType();
                    if (type == 4) {
                        // broadcast type 4 takes precedence over the nearest one
                        best = info;
                        break;
                    }
                    float dist = info.getDistance();
                    if (dist < bestDist && dist > 20) {
                        bestDist = (int) dist;
                        best = info;
                    }
                }
            }
            if (best != null) {
                handleTrafficInfo(best);
            }
        }
    }

    // --------------------------------------------------------------------
    // Mode management
    // --------------------------------------------------------------------

    public synchronized void setMode(int navMode) {
        // Modes used in this class: 0 aimless, 1 route navigation (set after a map app is opened),
        // and 2 waiting for a spoken destination (read by VoiceResultHandler). Entering 1 resets
        // the guidance counters and removes both listeners, so the engine's callbacks stop
        // reaching this manager and the speech player.
        if (navMode == 1) {
            // Entering navigation mode
            naviStepCounter = 0L;
            routeValid = false;
            naviStep = 0;
            noGuideCount = 0;
            guideText = null;
            if (naviEngine != null) {
                naviEngine.removeAMapNaviListener(this);
                naviEngine.removeAMapNaviListener(voicePlayer);
                naviEngine.stopAimlessMode();
            }
        }

        // With the map switch off, returning to mode 0 also stops the location that navigateTo may
        // have started.
        if (!mapEnabled && navMode == 0) {
            stopLocation();
        }

        if (navMode == 0 && naviMode == 1) {
            // leaving navigation mode
            if (!bleConnected && bleLostTime != 0L) {
                bleLostTime = System.currentTimeMillis();
            }
            if (!btAudioOn && btSinceTime != 0L) {
                btSinceTime = System.currentTimeMillis();
            }

            naviMode = navMode;

            if (naviEngine != null) {
                naviEngine.stopNavi();
                // Back in mode 0, the engine returns to aimless mode with both listeners, and the
                // camera, limit and lane display on the HUD is cleared.
                naviEngine.startAimlessMode(3);
                naviEngine.addAMapNaviListener(this);
                naviEngine.addAMapNaviListener(voicePlayer);
                resetCamera();
            }

            if (hudView != null) {
                hudView.setSpeakerOn(speakerOn);
            }

            // When neither map-app package is installed, AssistWXService.finishCurrent is called.
            if (!isInstalled("com.autonavi.minimap") && !isInstalled("com.baidu.BaiduMap")
                    && AssistWXService.getInstance() != null) {
                AssistWXService.getInstance().finishCurrent();
            }
        }

        naviMode = navMode;
    }

    @Override
    public void onMoved(int x, int y) {
        // The constructor, showHudAt and refreshState read this saved position again.
        prefs.edit().putInt("position_x", x)
              .putInt("position_y", y)
              .apply();
    }

    public void setRecognitionTime(long ts) {
        this.recognitionTime = ts;
    }

    @Override
    public void onStateChanged(@NonNull HudState state) {
        // Starts or stops the 5 s auto-collapse window that checkAutoHide checks every second.
        if (state == HudState.EXPANDED) {
            expandTime = System.currentTimeMillis();
        } else {
            expandTime = 0;
        }
    }

    /**
     * Handles each AMap fix: it drops paused, null or failed fixes, refreshes the weather, sends
     * the speed line and tracks the distance to an active alert. It is synchronized with the
     * camera and facility handlers, which share the alert fields.
     */
    public synchronized void handleLocation(AMapLocation loc) {
        int speed = 0;
        if (locationPaused) {
            return;
        }
        long now = System.currentTimeMillis();

        if (loc == null) {
            return;
        }

        // Any non-zero error code drops the fix before weather, speed or alert handling.
        if (loc.getErrorCode() != 0) {
            if (loc.getErrorCode() == 14) {
            }
            return;
        }
        // At edition 2 and above, weather is queried on the first good fix and again after 24 h;
        // requestWeather stamps weatherQueryTime.
        if (edition >= 2) {
            if (weatherQueryTime == 0L && loc != null) {
                requestWeather(loc.getCity());
            } else if (weatherQueryTime != 0L
                    && System.currentTimeMillis() - weatherQueryTime > 86400000L) {
                requestWeather(loc.getCity());
            }
        }

        lastLocation = loc;
        // Location type 1 is AMap's GPS fix. It restarts the session clock and tells AMapNavi not
        // to use external GPS data.
        if (loc.getLocationType() == 1) {
            sessionStart = now;
            AMapNavi.getInstance(context).setIsUseExtraGPSData(false);
        }

        // Converts m/s to km/h with a 6% raise: 10 m/s gives 10 × 3.6 × 1.06 = 38.16, truncated to
        // 38. Non-GPS fixes under 5 km/h count as 0.
        speed = (int) (loc.getSpeed() * 3.6f * 1.06f);
        if (loc.getLocationType() == 1 || speed >= 5) {
            // use speed as-is
        } else {
            speed = 0;
        }

        // speed correction from the "speed" setting
        if (speed > 10) {
            if (speed > -speedThreshold * 2) {
                if (speed > speedThreshold * 2) {
                    speed += speedThreshold;
                }
            }
        }

        // A GPS fix sends the measured speed every time. Other fixes send a zero speed once more
        // than 5 s have passed since lastSpeedTime.
        if (loc.getLocationType() == 1) {
            send(String.format("QV+SPEED=%d\r\n", speed));
        } else if (now > lastSpeedTime + 5000L) {
            if (lastLocation == null) {
                lastLocation = loc;
            } else if (loc.getTime() - lastLocation.getTime() > 0L) {
                Location prev = new Location("amap");
                prev.setLatitude(lastLocation.getLatitude());
                prev.setLongitude(lastLocation.getLongitude());
                Location curr = new Location("amap");
                curr.setLatitude(loc.getLatitude());
                curr.setLongitude(loc.getLongitude());
                double dist = prev.distanceTo(curr);
                send(String.format("QV+SPEED=0\r\n"));
                lastLocation = loc;
            } else {
                send(String.format("QV+SPEED=0\r\n"));
            }
        }

        // While an alert is active, the distance to it is rechecked on GPS fixes, and on other
        // fixes after the 3 s window.
        if ((loc.getLocationType() == 1 || now > lastSpeedTime + 3000L)
                && cameraAlertTime != 0L) {
            updateDistanceFrom(loc.getLatitude(), loc.getLongitude());
        }

        if (now - lastLocationTime >= 6000L) {
            lastLocationTime = now;
        }
    }

    public synchronized void requestWeather(String city) {
        // Live weather query (type 1), answered in onWeatherLiveSearched. The time is stamped
        // before the asynchronous call, so a failed query is not retried for 24 h.
        if (edition >= 2) {
            weatherQueryTime = System.currentTimeMillis();
            WeatherSearchQuery query = new WeatherSearchQuery(city, 1);
            WeatherSearch search = new WeatherSearch(context);
            search.setOnWeatherSearchListener(this);
            search.setQuery(query);
            search.searchWeatherAsyn();
        }
    }

    public synchronized void setHudListening(boolean enabled) {
        // Called from the record thread and from cleanupRecognizer; the null check covers a closed
        // overlay.
        if (hudView != null) {
            hudView.setListening(enabled);
        }
    }

    // --------------------------------------------------------------------
    // HudEventListener callbacks
    // --------------------------------------------------------------------

    @Override
    public boolean onSpeakerClick() {
        // Toggles speech, saves it as spk_state, and pushes it to the overlay, the service and the
        // speech player; it returns true for every click.
        speakerOn = !speakerOn;
        prefs.edit().putBoolean("spk_state", speakerOn).apply();
        if (hudView != null) {
            hudView.setSpeakerOn(speakerOn);
        }
        if (AssistWXService.getInstance() != null) {
            AssistWXService.getInstance().setMuted(speakerOn);
        }
        if (voicePlayer != null) {
            voicePlayer.setOn(speakerOn);
        }
        return true;
    }

    @Override
    public void b() {
    }

    public synchronized void setSpeed(int spd) {
        speed = spd;
    }

    // --------------------------------------------------------------------
    // HUD view
    // --------------------------------------------------------------------

    public synchronized void showHudAt(int x, int y) {
        // An existing overlay is only moved to x, y. A new one ignores x, y and goes to the saved
        // position after every switch and the speed correction are loaded from prefs. It starts
        // with running false until refreshState updates it.
        useDefaultPosition = false;
        if (hudView != null) {
            hudView.moveTo(x, y);
            return;
        }
        hudView = new HudViewBuilder(context).build();
        hudView.setEventListener(this);
        hudView.setStateListener(this);
        level = prefs.getInt("level", 0);
        speedThreshold = prefs.getInt("speed", 0);
        speakerOn = prefs.getBoolean("spk_state", true);
        hudView.setSpeakerOn(speakerOn);
        hudView.setRunning(false);
        mapEnabled = prefs.getBoolean("map_state", false);
        hudView.setMapOn(mapEnabled);
        autoState = prefs.getBoolean("auto_state", false);
        hudView.setAutoStartOn(autoState);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int saveX = prefs.getInt("position_x", 100);
        int saveY = prefs.getInt("position_y", dm.heightPixels / 2);
        hudView.moveTo(saveX, saveY);

        // A missing timer marks a fresh overlay: it is shown, and the first tick comes 1 s later.
        // closeHud nulls uiHandler, so a rebuilt overlay gets a new timer.
        if (uiHandler == null) {
            hudView.show();
            uiHandler = new UiHandler(this);
            uiHandler.sendEmptyMessageDelayed(1, 1000L);
        }
        if (AssistWXService.getInstance() != null) {
            AssistWXService.getInstance().setMuted(speakerOn);
        }
    }

    public synchronized void speak(String text) {
        if (voicePlayer != null) {
            voicePlayer.speak(text);
        }
    }

    public void setLicensed(boolean val) {
        licensed = val;
    }

    @Override
    public void onMapClick() {
        // Both location permissions are needed; otherwise a fixed message is shown as a toast and
        // nothing changes.
        if (CheckPermissionsActivity.hasPermission(context, "android.permission.ACCESS_COARSE_LOCATION")
                && CheckPermissionsActivity.hasPermission(context, "android.permission.ACCESS_FINE_LOCATION")) {
            boolean newState;
            if (!mapEnabled) {
                newState = true;
            } else {
                newState = false;
            }
            if (newState) {
                // Turning the map on may stop here for the license screen. With GPS off, it opens
                // the settings screen with a fixed instruction but still turns the switch on.
                if (showLicenseIfNeeded()) {
                    return;
                }
                LocationManager lm = (LocationManager)
                        context.getSystemService(Context.LOCATION_SERVICE);
                boolean gpsOn = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (!gpsOn) {
                    Intent intent = new Intent(context, QuickHUDSetting.class);
                    intent.putExtra("setting",
                            "\u8bbe\u7f6e\u4f4d\u7f6e\u4fe1\u606f\u6743\u9650:\u4ece\u5c4f\u5e55\u9876\u90e8\u4e0b\u5212\u6253\u5f00\u901a\u77e5\u680f\u540e\u70b9\u51fb\u4f4d\u7f6e\u4fe1\u606f\u5f00\u542f:position");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
            mapEnabled = newState;
            // The switch is saved only when licensed. Because map_state defaults to false, an
            // unlicensed run starts with the map off next time.
            if (licensed) {
                prefs.edit().putBoolean("map_state", newState).apply();
            }
            if (hudView != null) {
                hudView.setMapOn(newState);
            }
            // Location follows the new state; startLocation returns early if location is already
            // running.
            if (newState) {
                startLocation();
            } else if (!newState || licensed) {
                stopLocation();
            }
        } else {
            Toast.makeText(context, "\u4f4d\u7f6e\u6743\u9650\u672a\u6388\u4e88", Toast.LENGTH_LONG).show();
        }
    }

    public void navigateTo(String destination) {
        // Reached from VoiceResultHandler in mode 2. With either map-app package installed, the
        // destination goes through an AMap input-tips search that then opens the map app.
        // Otherwise, location is started if the map switch is off, the service shows a toast and
        // sleeps 3 s, and RecogActivity opens with the destination as its poi extra.
        if (showLicenseIfNeeded()) {
            return;
        }
        if (isInstalled("com.autonavi.minimap")
                || isInstalled("com.baidu.BaiduMap")) {
            searchInputTips(destination);
        } else if (isInstalled("com.baidu.BaiduMap")) {
            Intent intent = new Intent();
            intent.setData(Uri.parse(
                    "baidumap://map/navi?query=" + destination + "&src=" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            setMode(1);
        } else {
            if (!mapEnabled) {
                startLocation();
                AssistWXService.getInstance().postToast("\u5f00\u59cb\u5b9a\u4f4d");
                AssistWXService.getInstance().sleepMillis(3000L);
            }
            Intent intent = new Intent();
            intent.putExtra("poi", destination);
            intent.setClass(context.getApplicationContext(), RecogActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    public void d() {
    }

    public boolean isInstalled(String pkgName) {
        // Scans the installed package list on every call, returning false when the list is null.
        boolean found = false;
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
        if (packages != null) {
            Iterator<PackageInfo> packagesIt = packages.iterator();
            while (packagesIt.hasNext()) {
                if (packagesIt.next().packageName.equals(pkgName)) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    public synchronized void searchInputTips(String keyword) {
        // The last fix's city code narrows the search, and it is null before any fix. The listener
        // keeps the keyword for its not-found toast.
        String cityCode = null;
        AMapLocation loc = getLastLocation();
        if (loc != null) {
            cityCode = loc.getCityCode();
        }
        InputtipsQuery query = new InputtipsQuery(keyword, cityCode);
        Inputtips tips = new Inputtips(context, query);
        tips.setInputtipsListener(new NavigationTipsListener(this, keyword));
        tips.requestInputtipsAsyn();
    }

    @Override
    public synchronized boolean onPowerClick() {
        if (hudView != null) {
            if (!active) {
                showHudIfHidden();
            }
            if (active) {
                idleSince = System.currentTimeMillis();
            } else {
                idleSince = 0;
            }
            active = !active;

            if (active) {
                KeyguardManager km = (KeyguardManager)
                        context.getSystemService(Context.KEYGUARD_SERVICE);
                if (!km.inKeyguardRestrictedInputMode()) {
                    setSensorListening(true);
                }
            } else {
                setSensorListening(false);
            }

            if (AssistWXService.getInstance() != null) {
                AssistWXService.getInstance().setRunning(active);
            }

            hudView.setRunning(active);

            if (!active && btAudioOn || !active || !btAudioOn) {
            }
        }
        return true;
    }

    @Override
    public void f() {
    }

    @Override
    public void onAutoStartClick() {
        autoState = !autoState;
        prefs.edit().putBoolean("auto_state", autoState).apply();
        if (hudView != null) {
            hudView.setAutoStartOn(autoState);
        }
    }

    @Override
    public void h() {
    }

    @Override
    public void hideCross() {
    }

    @Override
    public void hideLaneInfo() {
        if (edition < 2) {
        }
    }

    @Override
    public void hideModeCross() {
    }

    @Override
    public void onExitClick() {
        // Speaks a fixed message, then blocks the calling thread for 2.5 s so it can play before
        // stopAll releases the speech player.
        if (voicePlayer != null) {
            voicePlayer.speak("\u6b22\u8fce\u518d\u6b21\u4f7f\u7528, \u518d\u89c1");
        }
        try {
            Thread.sleep(2500L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        running = false;
        stopAll();
    }

    @Override
    public void j() {
    }

    // --------------------------------------------------------------------
    // GPS tracking
    // --------------------------------------------------------------------

    public synchronized void startGpsTracking() {
        // Needs naviEngine and locationManager to be set, so startLocation calls it only after
        // both. GPS updates come every 1 s with no distance filter and go to GpsListener, and both
        // clocks restart.
        naviEngine.startAimlessMode(3);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0.0F, gpsLocationListener);
        sessionStart = System.currentTimeMillis();
        lastSpeedTime = sessionStart;
    }

    // --------------------------------------------------------------------
    // Voice
    // --------------------------------------------------------------------

    public synchronized void releaseVoice() {
        // Also stops location, since the navigation engine holds voicePlayer as a listener.
        if (voicePlayer != null) {
            voicePlayer.release();
            voicePlayer = null;
        }
        stopLocation();
    }

    public synchronized void startLocation() {
        // Guarded by locationClient, so repeated calls do not start anything twice. The option and
        // listener are set before the background notification, the engine exists before
        // startGpsTracking uses it, and the client starts last.
        if (locationClient != null) {
            return;
        }
        locationStarted = true;
        locationClient = new AMapLocationClient(context.getApplicationContext());
        locationOption = createLocationOption();
        locationClient.setLocationOption(locationOption);
        locationClient.setLocationListener(amapListener);

        if (Build.VERSION.SDK_INT >= 26) {
            Notification notification = buildNotification();
            // On API 26 and later the client runs as background location under notification id
            // 2001, built by buildNotification.
            locationClient.enableBackgroundLocation(2001, notification);
        }

        // An existing engine is reused. stopLocation destroys it, so after a stop a new instance
        // is obtained and both listeners are added again.
        if (naviEngine == null) {
            naviEngine = AMapNavi.getInstance(context);
            naviEngine.addAMapNaviListener(this);
            naviEngine.addAMapNaviListener(voicePlayer);
        }

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.addGpsStatusListener(gpsStatusListener);
        startGpsTracking();
        locationClient.startLocation();
    }

    public synchronized void stopLocation() {
        // Each part is null-checked, so a call with location already stopped does nothing. It runs
        // from stopAll, releaseVoice, setMode and onMapClick.
        if (locationManager != null) {
            locationManager.removeUpdates(gpsLocationListener);
            locationManager.removeGpsStatusListener(gpsStatusListener);
        }

        if (naviEngine != null) {
            naviEngine.removeAMapNaviListener(this);
            naviEngine.removeAMapNaviListener(voicePlayer);
        }

        if (naviEngine != null) {
            // Once the engine is destroyed, the next startLocation fetches a fresh AMapNavi
            // instance.
            naviEngine.stopAimlessMode();
            naviEngine.destroy();
            naviEngine = null;
        }

        if (locationClient != null) {
            if (Build.VERSION.SDK_INT >= 26) {
                locationClient.disableBackgroundLocation(true);
            }
            locationClient.stopLocation();
            locationClient.unRegisterLocationListener(amapListener);
            locationClient.onDestroy();
            locationClient = null;
            locationOption = null;
        }
    }

    @Override
    public void notifyParallelRoad(int i) {
    }

    // --------------------------------------------------------------------
    // AMapNaviListener callbacks
    // --------------------------------------------------------------------

    public synchronized void resetCamera() {
        // Clears the alert and limit state here, and on the device with fixed clearing lines for
        // direction, camera, limit and lane.
        cameraAlertTime = 0L;
        speedLimitActive = false;
        limitStartTime = 0L;
        limitDuration = 0L;
        send(String.format("DIR=255,0,0\r\n"));
        send(String.format("QV+CAMERA=0\r\n"));
        send(String.format("QV+LIMIT=0\r\n"));
        send(String.format("LANE=0,0\r\n"));
    }

    @Override
    public void onArriveDestination() {
    }

    @Override
    public void onArrivedWayPoint(int stepIdx) {
    }

    @Override
    public void onCalculateRouteFailure(int errorCode) {
    }

    @Override
    public void onCalculateRouteFailure(AMapCalcRouteResult result) {
    }

    @Override
    public void onCalculateRouteSuccess(AMapCalcRouteResult result) {
    }

    @Override
    public void onCalculateRouteSuccess(int[] routeIds) {
    }

    @Override
    public void onEndEmulatorNavi() {
    }

    @Override
    public void onGetNavigationText(int type, String text) {
    }

    @Override
    public void onGetNavigationText(String text) {
    }

    @Override
    public void onGpsOpenStatus(boolean opened) {
    }

    @Override
    public void onInitNaviFailure() {
    }

    @Override
    public void onInitNaviSuccess() {
    }

    @Override
    public void onLocationChange(AMapNaviLocation loc) {
    }

    @Override
    public void onNaviInfoUpdate(NaviInfo info) {
        String currentRoad = info.getCurrentRoadName();
        String nextRoad = info.getNextRoadName();

        if (edition >= 2 && naviMode == 1 && (naviStepCounter++ % 2L != 1 || !skipAlternate)) {
            int stepDist = info.getCurStepRetainDistance();
            int iconType = info.getIconType();
            if (iconType == 16 || iconType == 13 || iconType == 14) {
                iconType = 9;
            }
            noGuideCount = 0;

            if (currentRoad != null && currentRoad.equals("\u73af\u5c9b")) {
                iconType = 11;
            }
            if (nextRoad != null && nextRoad.equals("\u73af\u5c9b")) {
                iconType = 11;
            }
            // At 1000 m or more the distance is sent in hundreds of metres with flag 1, so 2350 m
            // sends 23,1; 850 m sends 850,0.
            if (stepDist >= 1000) {
                send(String.format("DIR=%d,%d,1\r\n", iconType, stepDist / 100));
            } else {
                send(String.format("DIR=%d,%d,0\r\n", iconType, stepDist));
            }
        }
    }

    @Override
    public void onNaviInfoUpdated(AMapNaviInfo info) {
    }

    @Override
    public void onNaviRouteNotify(AMapNaviRouteNotifyData data) {
    }

    @Override
    public void onPlayRing(int ring) {
    }

    @Override
    public void onReCalculateRouteForTrafficJam() {
    }

    @Override
    public void onReCalculateRouteForYaw() {
    }

    @Override
    public void onServiceAreaUpdate(AMapServiceAreaInfo[] infos) {
    }

    @Override
    public void onStartNavi(int result) {
    }

    @Override
    public void onTrafficStatusUpdate() {
    }

    // --------------------------------------------------------------------
    // OnWeatherSearchListener callbacks
    // --------------------------------------------------------------------

    @Override
    public void onWeatherForecastSearched(LocalWeatherForecastResult result, int rCode) {
    }

    @Override
    public void onWeatherLiveSearched(LocalWeatherLiveResult result, int rCode) {
        if (rCode == 1000 && result != null && result.getLiveResult() != null) {
        }
    }

    // --------------------------------------------------------------------
    // Camera interpolation / management
    // --------------------------------------------------------------------

    public synchronized void clearCameraAlert() {
        // Ends the alert. The meter line is cleared only where handleCameraInfo and
        // updateDistanceFrom send it (outside navigation or below edition 2), while camera and
        // limit are always cleared. speedLimitActive is not changed here.
        cameraAlertTime = 0L;
        if (naviMode != 1 || edition < 2) {
            send(String.format("QV+METER=0\r\n"));
        }
        send(String.format("QV+CAMERA=0\r\n"));
        send(String.format("QV+LIMIT=0\r\n"));
        if (!speedLimitActive) {
        }
    }

    public synchronized boolean isBleConnected() {
        return bleConnected;
    }

    public void closeHud() {
        // Not synchronized. It sets useDefaultPosition so refreshState rebuilds the overlay at its
        // saved position, and it stops the timer. The listeners are detached before removal so no
        // late event reaches this manager, and nulling hudView also ends the UiHandler loop.
        useDefaultPosition = true;
        if (uiHandler != null) {
            uiHandler.removeMessages(3);
            uiHandler.removeMessages(1);
            uiHandler.removeCallbacks(null);
            uiHandler = null;
        }
        if (hudView != null) {
            hudView.setEventListener(null);
            hudView.setStateListener(null);
            hudView.remove();
            hudView = null;
        }
    }

    public synchronized void checkAutoHide() {
        // Collapses the overlay once it has been expanded for more than 5 s; UiHandler calls it
        // every second.
        if (expandTime != 0L && System.currentTimeMillis() - expandTime > 5000L) {
            if (hudView != null) {
                hudView.collapse();
            }
        }
    }

    @Override
    public void showCross(AMapNaviCross cross) {
    }

    // Lane count up to the first unused lane (at most 12) and a bit mask of the front lanes
    @Override
    public void showLaneInfo(AMapLaneInfo info) {
        if (naviMode == 1 && edition >= 2) {
            // Example: a backgroundLane with 255 at index 3 gives 3 lanes, and a frontLane with
            // 255 only at index 0 gives mask 2 + 4 = 6, so the line is LANE=3,6.
            int laneCount = info.laneCount;
            int activeLanes = laneCount;
            for (int i = 0; i < laneCount; i++) {
                if (info.backgroundLane[i] == 255) {
                    activeLanes = i;
                    break;
                }
            }
            // The cap of 12 keeps each index inside maskBits and bounds the mask at 4095.
            if (activeLanes > 12) {
                activeLanes = 12;
            }

            int[] maskBits = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096};
            int mask = 0;
            for (int i = 0; i < activeLanes; i++) {
                if (info.frontLane[i] != 255) {
                    mask += maskBits[i];
                }
            }
            send(String.format("LANE=%d,%d\r\n", activeLanes, mask));
            laneMask = mask;
        }
    }

    @Override
    public void showLaneInfo(AMapLaneInfo[] infos, byte[] lane1, byte[] lane2) {
    }

    @Override
    public void showModeCross(AMapModelCross cross) {
    }

    public synchronized void checkIdleTimeout() {
        // Runs every second from UiHandler, and only the first matching branch acts on each tick.
        // With an overlay, 3 min powered off without headset audio stops everything. Otherwise,
        // with an overlay, a BLE link down for 30 s outside navigation stops everything.
        // Otherwise, headset audio gone for 30 s outside navigation ends the trial.
        if (idleSince != 0L
                && System.currentTimeMillis() > idleSince + 180000L
                && !active && !btAudioOn && hudView != null) {
            stopAll();
        } else if (!bleConnected && bleLostTime != 0L && naviMode != 1
                && System.currentTimeMillis() > bleLostTime + 30000L
                && hudView != null) {
            stopAll();
        } else if (!btAudioOn && btSinceTime != 0L && naviMode != 1
                && System.currentTimeMillis() > btSinceTime + 30000L) {
            trialMode = false;
        }
    }

    @Override
    public void updateAimlessModeCongestionInfo(AimLessModeCongestionInfo info) {
    }

    @Override
    public void updateAimlessModeStatistics(AimLessModeStat stat) {
    }

    @Override
    public void updateCameraInfo(AMapNaviCameraInfo[] infos) {
        AMapNaviCameraInfo best = null;
        int bestDist = 999;

        if (infos.length > 0) {
            if (infos.length == 1) {
                best = infos[0];
            } else {
                for (AMapNaviCameraInfo info : infos) {
                    if (info.getCameraType() == 0) {
                        // camera type 0 takes precedence over the nearest one
                        best = info;
                        break;
                    }
                    float dist = info.getCameraDistance();
                    if (dist < bestDist && dist > 20) {
                        bestDist = (int) dist;
                        best = info;
                    }
                }
            }
            if (best != null) {
                handleCameraInfo(best);
            }
        }
    }

    @Override
    public void updateIntervalCameraInfo(AMapNaviCameraInfo from,
            AMapNaviCameraInfo to, int state) {
        if (naviMode == 1) {
            if (state == 1) {
                // no action on state 1
            } else if (state == 2) {
                limitStartTime = System.currentTimeMillis();
                limitDuration = 10000L;
                if (!speedLimitActive) {
                    int limit = from.getSpeed()[0];
                    if (limit > 0 && limit < 200) {
                        speedLimitActive = true;
                        send(String.format("QV+LIMIT=%d\r\n", limit));
                    }
                }
            } else if (state == 3) {
                if (speedLimitActive) {
                    send(String.format("QV+LIMIT=0\r\n"));
                }
                speedLimitActive = false;
                limitStartTime = 0L;
                limitDuration = 0L;
            }
        }
    }

    // --------------------------------------------------------------------
    // Private helpers
    // --------------------------------------------------------------------

    private synchronized void updateDistanceFrom(double lat, double lon) {
        // Compares the distance from the fix to the alert point with lastDistance. More than 1.5
        // times lastDistance, or under 20 m, ends the alert; a smaller positive distance is kept
        // and sent. With lastDistance 400, 650 m ends the alert (it is over 600), while 350 m
        // becomes the new lastDistance.
        if (cameraAlertTime != 0L) {
            LatLng currentLatLng = new LatLng(lat, lon);
            LatLng lastLatLng = new LatLng(lastPointY, lastPointX);
            float newDist = AMapUtils.calculateLineDistance(currentLatLng, lastLatLng);
            String.format("\u73b0\u5728:%f\u7c73 \u4e0a\u6b21:%d\u7c73", newDist, lastDistance);
            if (newDist > lastDistance + lastDistance / 2 || newDist < 20.0F) {
                clearCameraAlert();
            } else if (newDist > 0.0F && newDist < lastDistance) {
                lastDistance = (int) newDist;
                if (naviMode != 1 || edition < 2) {
                    send(String.format("QV+METER=%d\r\n", lastDistance));
                }
            }
        }
    }

    /**
     * Starts an alert for a camera at a new point at least 21 m away. It sends camera on, the
     * distance when outside navigation or below edition 2, and the limit when known. The point,
     * start time and distance are recorded so later fixes can track them in updateDistanceFrom.
     */
    private synchronized void handleCameraInfo(AMapNaviCameraInfo info) {
        info.getCameraType();
        if (info.getX() != lastPointX || info.getY() != lastPointY) {
            if (!(info.getCameraDistance() < 21)) {
                send(String.format("QV+CAMERA=1\r\n"));
                if ((naviMode != 1 || edition < 2) && info.getCameraDistance() > 0) {
                    send(String.format("QV+METER=%d\r\n", info.getCameraDistance()));
                }
                if (info.getCameraSpeed() > 0) {
                    send(String.format("QV+LIMIT=%d\r\n", info.getCameraSpeed()));
                }
                lastPointX = info.getX();
                lastPointY = info.getY();
                cameraAlertTime = System.currentTimeMillis();
                lastDistance = info.getCameraDistance();
            }
        }
    }

    private synchronized void handleTrafficInfo(AMapNaviTrafficFacilityInfo info) {
        // Works like handleCameraInfo but only for the listed broadcast types, and it sends the
        // distance line in navigation mode too; other types are ignored.
        int type = info.getBroadcastType();
        if (type == 101 || type == 100 || type == 94
                || type == 92 || type == 28
                || type == 29 || type == 93
                || type == 102 || type == 11
                || type == 4 || type == 5) {
            if (info.getCoorX() != lastPointX || info.getCoorY() != lastPointY) {
                if (!(info.getDistance() < 21)) {
                    send(String.format("QV+CAMERA=1\r\n"));
                    if (info.getDistance() > 0) {
                        send(String.format("QV+METER=%d\r\n", info.getDistance()));
                    }
                    if (info.getLimitSpeed() > 0) {
                        send(String.format("QV+LIMIT=%d\r\n", info.getLimitSpeed()));
                    }
                    lastPointX = info.getCoorX();
                    lastPointY = info.getCoorY();
                    cameraAlertTime = System.currentTimeMillis();
                    lastDistance = info.getDistance();
                }
            }
        }
    }

    /**
     * Registers the proximity sensor at SENSOR_DELAY_UI. It is delivered on the
     * recognition thread when that exists. The sensorRegistered flag keeps registration and
     * unregistration paired.
     */
    private void setSensorListening(boolean listen) {
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (listen && !sensorRegistered) {
            Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            if (recogHandler != null) {
                // registerListener returns false for a missing sensor. On a device without a
                // proximity sensor the flag therefore stays false, and a later call tries again.
                sensorRegistered = sm.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_UI, recogHandler);
            } else {
                sensorRegistered = sm.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_UI);
            }
        } else if (!listen && sensorRegistered) {
            sm.unregisterListener(sensorListener);
            sensorRegistered = false;
        }
    }

    private boolean checkLicense(String licenseKey) {
        // Returns true when the given key equals the device key. Otherwise it accepts a key stored
        // in prefs, then a key file AssistWX/key on external storage; each is decrypted with the
        // embedded public key and compared with the device key. A matching file key is saved to
        // prefs so later checks skip the file. Any crypto or read error returns false, and prefs
        // must be loaded first.
        boolean valid = true;
        String deviceId = Base64Decoder.getDeviceKey(context.getApplicationContext());
        if (TextUtils.isEmpty(licenseKey) || !deviceId.equals(licenseKey)) {
            String stored = prefs.getString("key", null);
            if (stored != null) {
                try {
                    byte[] publicKey = CryptoUtil.loadPublicKey(
                            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQChrR1rPEgnTuaZ/MroJnLPbPtX\r"
                            + "7tG8+77Atv1SGj09GgQzgKNNyi4wvRA6YRZl8aQ9+kz4EElHlxl+YRPGgZqvM2Cf\r"
                            + "8jvE4RkfK7XmKLEa1/zdrxE5eeuCiHaJ9MUWP+ta7f5o3ibuRG9fenc6Qb4W1eYy\r"
                            + "FJJTXok7hDbBI638hwIDAQAB\r");
                    byte[] decoded = CryptoUtil.decrypt(
                            Base64Decoder.decode(stored), publicKey);
                    String decodedStr = new String(decoded);
                    if (decodedStr.equals(deviceId)) {
                        return true;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                } catch (NoSuchProviderException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            // A stored key that does not match falls through to the file check.
            boolean hasPermission = CheckPermissionsActivity.hasPermission(context,
                    "android.permission.READ_EXTERNAL_STORAGE");
            if (!hasPermission) {
                return false;
            }
            File baseDir = new File(Environment.getExternalStorageDirectory(), "AssistWX");
            if (!baseDir.exists()) {
                return false;
            }
            File keyFile = new File(baseDir, "key");
            if (keyFile.exists()) {
                FileInputStream fis;
                try {
                    fis = new FileInputStream(keyFile);
                } catch (FileNotFoundException notFound) {
                    notFound.printStackTrace();
                    return false;
                }
                int available;
                try {
                    available = fis.available();
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
                // The whole file is read in one call, into a buffer sized by available().
                byte[] keyBytes = new byte[available];
                try {
                    fis.read(keyBytes);
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
                String savedKey = new String(keyBytes);
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    byte[] publicKey = CryptoUtil.loadPublicKey(
                            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQChrR1rPEgnTuaZ/MroJnLPbPtX\r"
                            + "7tG8+77Atv1SGj09GgQzgKNNyi4wvRA6YRZl8aQ9+kz4EElHlxl+YRPGgZqvM2Cf\r"
                            + "8jvE4RkfK7XmKLEa1/zdrxE5eeuCiHaJ9MUWP+ta7f5o3ibuRG9fenc6Qb4W1eYy\r"
                            + "FJJTXok7hDbBI638hwIDAQAB\r");
                    byte[] decoded = CryptoUtil.decrypt(
                            Base64Decoder.decode(savedKey), publicKey);
                    String decodedStr = new String(decoded);
                    if (decodedStr.equals(deviceId)) {
                        prefs.edit().putString("key", savedKey).apply();
                        return true;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                } catch (NoSuchProviderException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            valid = false;
        }
        return valid;
    }

    public AMapLocation getLastLocation() {
        // Last accepted AMap fix, or null before the first one.
        return lastLocation;
    }

    public synchronized int getSpeed() {
        return speed;
    }

    public synchronized int getMode() {
        return naviMode;
    }

    public synchronized void pauseVoice() {
        if (voicePlayer != null) {
            voicePlayer.stop();
        }
    }

    public synchronized boolean shouldSpeak() {
        // Speech is allowed only outside navigation mode, with the speaker on and skipAlternate
        // off.
        boolean allow = !skipAlternate && speakerOn;
        return naviMode != 1 && allow;
    }

    // --------------------------------------------------------------------
    // Helpers
    // --------------------------------------------------------------------

    /**
     * Main-looper timer: message 1 checks auto-hide and the idle timeouts, then repeats after 1 s
     * while the HUD shows.
     */
    static class UiHandler extends Handler {
        private final HudManager manager;

        UiHandler(HudManager manager) {
            super(Looper.getMainLooper());
            this.manager = manager;
        }

        @Override
        public void handleMessage(Message msg) {
            // Because it reschedules itself only while hudView exists, closing the overlay ends
            // the loop even without removeMessages.
            if (msg.what == 1) {
                manager.checkAutoHide();
                manager.checkIdleTimeout();
                if (manager.hudView != null) {
                    sendEmptyMessageDelayed(1, 1000L);
                }
            }
        }
    }

    /** Passes each AMap fix to handleLocation. */
    static class AMapLocationHandler implements AMapLocationListener {
        private final HudManager manager;

        AMapLocationHandler(HudManager manager) {
            this.manager = manager;
        }

        @Override
        public void onLocationChanged(AMapLocation loc) {
            manager.handleLocation(loc);
        }
    }

    /** GPS provider fixes: the speed in km/h. */
    static class GpsListener implements LocationListener {
        private final HudManager manager;

        GpsListener(HudManager manager) {
            this.manager = manager;
        }

        @Override
        public void onLocationChanged(Location loc) {
            // Converts m/s to km/h without the 1.06 factor that handleLocation applies: 12.5 m/s
            // gives 45.
            manager.setSpeed((int) (loc.getSpeed() * 3.6f));
        }
    }

    /** GPS stopped: speed 0. */
    static class GpsStatusHandler implements GpsStatus.Listener {
        private final HudManager manager;

        GpsStatusHandler(HudManager manager) {
            this.manager = manager;
        }

        @Override
        public void onGpsStatusChanged(int event) {
            if (event == GpsStatus.GPS_EVENT_STOPPED) {
                manager.setSpeed(0);
            }
        }
    }

    /**
     * Proximity sensor: a hand over the phone ("near") presses the voice key, on the recognition
     * thread that delivers the event (handleVoiceKey sleeps, and navigation needs a Looper).
     */
    static class SensorEventForwarder implements SensorEventListener {
        private final HudManager manager;

        SensorEventForwarder(HudManager manager) {
            this.manager = manager;
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // A reading below the maximum range counts as near, so sensors that report only 0 and
            // their maximum also work with this test.
            if (event.values[0] < event.sensor.getMaximumRange() && AssistWXService.getInstance() != null) {
                AssistWXService.getInstance().handleVoiceKey();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }

    /**
     * Media keys, once per press on the key's release: play/pause is the voice key, next the key.
     * Every other media-button intent goes on to MediaButtonReceiver.
     */
    static class MediaKeyCallback extends MediaSessionCompat.Callback {
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            // Keys other than play/pause and next are handed to MediaButtonReceiver. Only
            // ACTION_UP acts, so a press and release count once, and returning true marks every
            // event handled, down events included.
            KeyEvent key = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            int code = key.getKeyCode();
            if (code != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE && code != KeyEvent.KEYCODE_MEDIA_NEXT) {
                new MediaButtonReceiver().onReceive(context, mediaButtonEvent);
            } else if (key.getAction() == KeyEvent.ACTION_UP && AssistWXService.getInstance() != null) {
                if (code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                    AssistWXService.getInstance().handleVoiceKey();
                } else {
                    AssistWXService.getInstance().handleKeyPress();
                }
            }
            return true;
        }
    }

    /** A ringing or answered call silences speech and recognition. */
    static class PhoneStateHandler extends PhoneStateListener {
        private final HudManager manager;

        PhoneStateHandler(HudManager manager) {
            this.manager = manager;
        }

        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            if (state == TelephonyManager.CALL_STATE_RINGING
                    || state == TelephonyManager.CALL_STATE_OFFHOOK) {
                manager.pauseVoice();
                manager.suspendRecognition();
            }
        }
    }

    /** Audio focus lost: speech pauses. */
    static class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        private final HudManager manager;

        AudioFocusListener(HudManager manager) {
            this.manager = manager;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Focus-loss constants are negative (loss, transient loss, duck) and gains are
            // positive, so any loss pauses speech and a gain changes nothing.
            if (focusChange < 0) {
                manager.pauseVoice();
            }
        }
    }

    /**
     * Headset loss starts the audio timer of checkIdleTimeout and a headset stops it; screen off
     * and user present turn the proximity sensor off and on.
     */
    static class ScreenReceiver extends BroadcastReceiver {
        private final HudManager manager;

        ScreenReceiver(HudManager manager) {
            this.manager = manager;
        }

        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if ("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED".equals(action)) {
                // -1 means the extra is absent, and it matches neither branch.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                if (state == BluetoothProfile.STATE_DISCONNECTED) {
                    manager.btSinceTime = System.currentTimeMillis();
                } else if (state == BluetoothProfile.STATE_CONNECTED) {
                    manager.btSinceTime = 0L;
                }
            } else if ("android.intent.action.HEADSET_PLUG".equals(action)) {
                // "state": 0 unplugged, 1 plugged.
                int state = intent.getIntExtra("state", -1);
                if (state == 0) {
                    manager.btSinceTime = System.currentTimeMillis();
                } else if (state == 1) {
                    manager.btSinceTime = 0L;
                }
            } else if ("android.intent.action.SCREEN_OFF".equals(action)) {
                manager.setSensorListening(false);
            } else if ("android.intent.action.USER_PRESENT".equals(action)) {
                manager.setSensorListening(true);
            }
        }
    }

    /** Bound BleService: handed to ConnectionManager, then the device is scanned for. */
    static class AssistServiceConnection implements ServiceConnection {
        private final HudManager manager;

        AssistServiceConnection(HudManager manager) {
            this.manager = manager;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ConnectionManager.getInstance().setBleService(((BleService.LocalBinder) service).getService());
            // scanActive is set before the scan starts so LeScanHandler accepts the first result.
            manager.scanActive = true;
            manager.bluetoothAdapter.startLeScan(manager.scanCallback);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            ConnectionManager.getInstance().setBleService(null);
        }
    }

    /** The first device found ends the scan and is connected. */
    static class LeScanHandler implements BluetoothAdapter.LeScanCallback {
        private final HudManager manager;

        LeScanHandler(HudManager manager) {
            this.manager = manager;
        }

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Results arriving after stopScan has cleared scanActive are dropped.
            if (manager.scanActive) {
                manager.stopScan();
                ConnectionManager.getInstance().connect(device.getAddress());
            }
        }
    }

    /**
     * BLE link state. A lost link starts the timer after which checkIdleTimeout stops all outside
     * navigation.
     */
    static class LocalReceiver extends BroadcastReceiver {
        private final HudManager manager;

        LocalReceiver(HudManager manager) {
            this.manager = manager;
        }

        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (BleService.ACTION_GATT_CONNECTED.equals(action)) {
                // bleLostTime is left as it was; checkIdleTimeout ignores it while bleConnected is
                // true.
                manager.bleConnected = true;
                manager.connectedDevice = manager.bluetoothAdapter.getRemoteDevice(
                        intent.getStringExtra(BleService.EXTRA_ADDRESS));
            } else if (BleService.ACTION_GATT_DISCONNECTED.equals(action)
                    || ".LeProxy.ACTION_CONNECT_ERROR".equals(action)
                    || ".LeProxy.ACTION_CONNECT_TIMEOUT".equals(action)) {
                manager.bleConnected = false;
                manager.bleLostTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Recognition results on the record thread. In mode 2 the text is a destination, otherwise a
     * contact name.
     */
    static class VoiceResultHandler extends Handler {
        private final HudManager manager;

        VoiceResultHandler(HudManager manager, Looper looper) {
            super(looper);
            this.manager = manager;
        }

        @Override
        public void handleMessage(Message msg) {
            // Ready shows the listening indicator and stamps recognitionTime; end and error clear
            // the indicator.
            if (msg.what == HandlerRecognizerCallback.MSG_READY) {
                manager.setHudListening(true);
                manager.setRecognitionTime(System.currentTimeMillis());
            } else if (msg.what == HandlerRecognizerCallback.MSG_RESULT) {
                String text = (String) msg.obj;
                // Mode 2 treats the text as a destination, so navigateTo runs on this record
                // thread, where its 3 s sleep does not block the main thread.
                if (manager.getMode() == 2) {
                    manager.navigateTo(text);
                } else if (AssistWXService.getInstance() != null) {
                    AssistWXService.getInstance().openContact(text);
                }
            } else if (msg.what == HandlerRecognizerCallback.MSG_END
                    || msg.what == HandlerRecognizerCallback.MSG_ERROR) {
                manager.setHudListening(false);
            }
        }
    }

    /** Opens the installed map app's navigation to the first tip with a point. */
    static class NavigationTipsListener implements Inputtips.InputtipsListener {
        private final HudManager manager;
        private final String keyword;

        NavigationTipsListener(HudManager manager, String keyword) {
            this.manager = manager;
            this.keyword = keyword;
        }

        @Override
        public void onGetInputtips(List<Tip> tips, int rCode) {
            // rCode 1000 is AMap's success code. Tips without a point are skipped, and the first
            // tip with one opens navigation and sets mode 1.
            if (rCode == 1000 && tips != null) {
                for (Tip tip : tips) {
                    LatLonPoint point = tip.getPoint();
                    if (point == null) {
                        continue;
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // navigateTo reaches this search only when one of the two map-app packages is
                    // installed, so the else branch targets the other package.
                    if (manager.isInstalled("com.autonavi.minimap")) {
                        intent.setPackage("com.autonavi.minimap");
                        intent.setData(Uri.parse("androidamap://navi?sourceApplication="
                                + context.getPackageName() + "&lat=" + point.getLatitude()
                                + "&lon=" + point.getLongitude() + "&dev=0&style=2"));
                    } else {
                        intent.setPackage("com.baidu.BaiduMap");
                        intent.setData(Uri.parse("baidumap://map/navi?location="
                                + point.getLatitude() + "," + point.getLongitude()
                                + "&src=" + context.getPackageName()));
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    manager.setMode(1);
                    return;
                }
            }
            if (AssistWXService.getInstance() != null) {
                // "Not found" and the keyword.
                AssistWXService.getInstance().postToast("\u6ca1\u6709\u627e\u5230" + keyword);
            }
        }
    }
}
