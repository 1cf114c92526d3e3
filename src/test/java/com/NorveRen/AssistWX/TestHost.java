package com.NorveRen.AssistWX;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.NorveRen.AssistWX.util.ToastHelper;
import com.ble.ble.BleService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's part in tests: the media player knows the raw clips, the permissions of
 * CheckPermissionsActivity are granted, bindService reaches the BLE service, and no singleton (HUD, service,
 * voice) is left over from an earlier test (Robolectric keeps static fields between tests).
 */
public final class TestHost {

    private TestHost() {
    }

    /** Call first in each test's setUp. */
    public static Application prepare() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300, 0));
        HudManager.instance = null;
        AssistWXService.instance = null;
        ReflectionHelpers.setStaticField(ToastHelper.class, "instance", null);
        DeviceShadows.KnownPlaces.places.clear();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(new CheckPermissionsActivity().permissions);
        // As the system does, bindService hands over the BLE service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class),
                Robolectric.setupService(BleService.class).onBind(null));
        return app;
    }

    /** Runs what is queued on the main looper. */
    public static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (at most timeoutMs) until the condition holds, running the main looper meanwhile. */
    public static boolean waitFor(java.util.function.BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            idleMain();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }
}
