/*
 * Covers two entry points that run without a screen. The first sends the push receiver's message
 * broadcast to this package and expects a HudManager service intent that carries the message text
 * as "ADS". The second creates DummyService and expects a foreground notification and a stop by
 * itself. Destroying the service must then end the foreground state.
 */
package com.NorveRen.AssistWX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.baidu.android.pushservice.PushMessageReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class PushAndDummyServiceTest {

    private Application app;

    @Before
    public void setUp() {
        app = TestHost.prepare();
    }

    @Test
    public void pushMessageIsHandedOnWithAds() {
        // setPackage limits delivery to receivers in this app; only the message text is checked,
        // not the custom_content JSON.
        app.sendBroadcast(new Intent(PushMessageReceiver.ACTION_MESSAGE)
                .setPackage(app.getPackageName())
                .putExtra("message", "限时优惠")
                .putExtra("custom_content", "{\"mykey\":\"v\"}"));
        // Runs the queued broadcast delivery before the test reads the started services.
        TestHost.idleMain();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(HudManager.class.getName(), started.getComponent().getClassName());
        assertEquals("限时优惠", started.getStringExtra("ADS"));
    }

    @Test
    public void dummyServiceGoesToForegroundAndStopsItself() {
        ServiceController<DummyService> controller = Robolectric.buildService(DummyService.class).create();
        ShadowService shadow = shadowOf(controller.get());
        assertNotNull(shadow.getLastForegroundNotification());
        assertTrue(shadow.isStoppedBySelf());
        // Destroy must run before isForegroundStopped reflects the service leaving the foreground.
        controller.destroy();
        assertTrue(shadow.isForegroundStopped());
    }
}
