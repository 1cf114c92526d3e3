/*
 * Tests the floating HUD view that HudManager adds to the window manager, with Robolectric as
 * host. setUp stores a saved position in the default preferences before the HUD is built. Each
 * test finds the view among those the shadow window manager holds, drives it with touches and
 * clicks, and checks the preferences, the layout params and HudManager's state. tearDown calls
 * stopAll on any HudManager still alive, so later tests do not reuse its HUD.
 */
package com.NorveRen.AssistWX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.NorveRen.AssistWX.widget.HudView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The floating HUD as HudManager builds and listens to it. */
@RunWith(RobolectricTestRunner.class)
public class HudViewTest {

    private SharedPreferences prefs;
    private WindowManager wm;
    private HudManager hud;

    @Before
    public void setUp() {
        Application app = TestHost.prepare();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit writes synchronously, so the position is stored before getInstance builds the
        // HUD; the first test expects lp.x 40 and lp.y 300 from these values.
        prefs.edit().putInt("position_x", 40).putInt("position_y", 300).commit();
        wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        hud = HudManager.getInstance(app);
        TestHost.idleMain();
    }

    @After
    public void tearDown() {
        if (HudManager.peekInstance() != null) {
            HudManager.peekInstance().stopAll();
        }
    }

    /**
     * Returns the first HudView held by the shadow window manager, or null when none is attached;
     * a null result after exit shows that the view was removed.
     */
    private HudView view() {
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (v instanceof HudView) return (HudView) v;
        }
        return null;
    }

    /**
     * The down time and the event time are both now and the meta state is 0; x and y are relative
     * to the view that receives the event.
     */
    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /**
     * Reads the text only after the click, so callers can compare it with the text they read
     * before.
     */
    private static CharSequence click(HudView v, int id) {
        v.findViewById(id).performClick();
        return ((TextView) v.findViewById(id)).getText();
    }

    @Test
    public void showsAtSavedPositionAndDragSavesIt() {
        HudView v = view();
        assertTrue(v.isAttachedToWindow());
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
        assertEquals(40, lp.x);
        assertEquals(300, lp.y);
        View toggle = v.findViewById(R.id.hud_toggle);
        touch(toggle, MotionEvent.ACTION_DOWN, 10, 10);
        touch(toggle, MotionEvent.ACTION_MOVE, 60, 80);
        touch(toggle, MotionEvent.ACTION_UP, 60, 80);
        // The drag moves by 60-10=50 and 80-10=70 from the touch-down point, so the saved 40 and
        // 300 become 90 and 370.
        assertEquals(90, prefs.getInt("position_x", 0));
        assertEquals(370, prefs.getInt("position_y", 0));
        assertEquals(90, ((WindowManager.LayoutParams) v.getLayoutParams()).x);
        // a drag is no tap: the HUD stays collapsed
        assertEquals(View.GONE, v.findViewById(R.id.hud_row).getVisibility());
    }

    @Test
    public void eachButtonReachesHudManager() {
        HudView v = view();
        // Expands the row first, so the buttons inside it can be clicked.
        v.findViewById(R.id.hud_toggle).performClick();
        CharSequence speaker = ((TextView) v.findViewById(R.id.hud_speaker)).getText();
        assertNotEquals(speaker, click(v, R.id.hud_speaker));
        // The default is true, so the test passes only if the click wrote false.
        assertFalse(prefs.getBoolean("spk_state", true));
        click(v, R.id.hud_auto);
        assertTrue(prefs.getBoolean("auto_state", false));
        // Power is checked against its own starting state, so the test holds whether recognition
        // began active or not.
        boolean running = hud.active;
        CharSequence power = ((TextView) v.findViewById(R.id.hud_power)).getText();
        assertNotEquals(power, click(v, R.id.hud_power));
        assertEquals(!running, hud.active);
        click(v, R.id.hud_exit);
        // Exit both clears the singleton and removes the HUD from the window manager.
        assertNull(HudManager.peekInstance());
        assertNull(view());
    }

    @Test
    public void collapsesAfterFiveSecondsExpanded() {
        HudView v = view();
        View row = v.findViewById(R.id.hud_row);
        v.findViewById(R.id.hud_toggle).performClick();
        // A check made right after expanding must not hide the row yet.
        hud.checkAutoHide();
        assertEquals(View.VISIBLE, row.getVisibility());
        // Polls checkAutoHide for up to 7000 ms, which leaves room above the five-second limit.
        assertTrue(TestHost.waitFor(() -> {
            hud.checkAutoHide();
            return row.getVisibility() == View.GONE;
        }, 7000));
    }
}
