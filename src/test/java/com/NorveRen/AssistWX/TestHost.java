package com.NorveRen.AssistWX;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The device's part in tests: the media player knows the raw clips, the permissions of
 * CheckPermissionsActivity are granted, and no singleton is left over from an earlier test
 * (Robolectric keeps static fields between tests).
 */
public final class TestHost {

    private TestHost() {
    }

    /** Call first in each test's setUp. */
    public static Application prepare() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300, 0));
        HudManager.instance = null;
        AssistWXService.instance = null;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(new CheckPermissionsActivity().permissions);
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
