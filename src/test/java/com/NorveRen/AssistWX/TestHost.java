package com.NorveRen.AssistWX;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import com.NorveRen.AssistWX.util.ToastHelper;
import com.amap.api.navi.AMapNavi;
import com.ble.ble.BleService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.concurrent.CountDownLatch;

/**
 * The device's part in tests: the media player knows the raw clips, the permissions of
 * CheckPermissionsActivity are granted, bindService reaches the BLE service, and no singleton (HUD, service,
 * voice, navigation engine, local broadcasts) is left over from an earlier test (Robolectric keeps static fields between tests).
 */
public final class TestHost {

    /**
     * Only static methods; no instances.
     */
    private TestHost() {
    }

    /** Call first in each test's setUp. */
    public static Application prepare() {
        // Without media info for a data source, ShadowMediaPlayer rejects it. Every clip here
        // counts as 300 ms long and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300, 0));
        HudManager.instance = null;
        AssistWXService.instance = null;
        ReflectionHelpers.setStaticField(ToastHelper.class, "instance", null);
        // The support library keeps this instance in a private static field, so it can only be
        // reset by its field name.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        DeviceShadows.KnownPlaces.places.clear();
        Application app = RuntimeEnvironment.getApplication();
        // The engine's instance field is private. Taking the instance and destroying it clears its
        // listeners, so the next getInstance builds a new engine.
        AMapNavi.getInstance(app).destroy();
        // The activity is only constructed, not started, to read the list it asks for. The grant
        // then covers exactly that list.
        shadowOf(app).grantPermissions(new CheckPermissionsActivity().permissions);
        // As the system does, bindService hands over the BLE service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class),
                Robolectric.setupService(BleService.class).onBind(null));
        return app;
    }

    /**
     * Presses and releases a media key as the system hands it to the HUD's media session, and
     * waits until the session's thread has handled it.
     */
    public static void press(int keyCode) {
        HudManager hud = HudManager.peekInstance();
        // Private field names, read by reflection. A rename in HudManager makes this throw.
        MediaSessionCompat session = ReflectionHelpers.getField(hud, "mediaSession");
        // mCbStub is the platform session's binder stub, so the call below enters the same way a
        // key from the system would.
        Object fromSystem = ReflectionHelpers.getField(session.getMediaSession(), "mCbStub");
        // DOWN then UP, so the key counts as one press.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
            // The arguments are the caller's package, pid, uid 1000 (the system uid), the key
            // intent, sequence number 0 and no result receiver.
            ReflectionHelpers.callInstanceMethod(fromSystem, "onMediaButton",
                    ClassParameter.from(String.class, "com.android.systemui"), ClassParameter.from(int.class, 0),
                    ClassParameter.from(int.class, 1000), ClassParameter.from(Intent.class, key),
                    ClassParameter.from(int.class, 0), ClassParameter.from(ResultReceiver.class, null));
        }
        // A looper runs messages in order. Once this runnable has run, everything posted to
        // recogHandler before it has run too.
        CountDownLatch handled = new CountDownLatch(1);
        ((Handler) ReflectionHelpers.getField(hud, "recogHandler")).post(handled::countDown);
        // The result is not checked, so press returns after 20 s whether or not the key was
        // handled.
        waitFor(() -> handled.getCount() == 0, 20000);
    }

    /** Runs what is queued on the main looper. */
    public static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (at most timeoutMs) until the condition holds, running the main looper meanwhile. */
    public static boolean waitFor(java.util.function.BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is checked before the clock, so a condition that already holds returns
        // true even with a timeout of 0.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            // Work that the other thread posts back to the main looper runs only if it is idled
            // here.
            idleMain();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure.
                return false;
            }
        }
        return true;
    }
}
