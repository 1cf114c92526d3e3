/*
 * Drives AssistWXService under Robolectric with hand-built accessibility node trees, window and
 * notification events from the chat app's package, and media key presses. It then checks the
 * effects: spoken text, toasts, started activities, dispatched gestures, global actions and stored
 * preferences. start() connects the service either with HudManager, whose TextToSpeech then
 * records speech, or by switching running on directly. Each check polls with TestHost.waitFor,
 * because the effects may come after the call returns. tearDown stops whatever is running so that
 * state does not carry into the next test.
 */
package com.NorveRen.AssistWX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The WeChat flows of AssistWXService, on screens built from accessibility nodes.
 */
@RunWith(RobolectricTestRunner.class)
public class AssistWXServiceTest {

    private Application app;
    private AssistWXService s;
    private ShadowAccessibilityService shadow;
    private ShadowTextToSpeech tts;
    /**
     * Filled by button() nodes. JUnit makes a new instance for each test, so the list starts empty
     * and index-based checks can count from zero.
     */
    private final List<String> clicked = new ArrayList<>();

    @Before
    public void setUp() {
        app = TestHost.prepare();
    }

    @After
    public void tearDown() {
        // When a HudManager exists, its stopAll() shuts everything down. Otherwise only the
        // service's running flag is cleared, which covers start(false).
        if (HudManager.peekInstance() != null) {
            HudManager.peekInstance().stopAll();
        } else if (s != null) {
            s.setRunning(false);
        }
    }

    /** Connects the service; with the HUD, speech is heard through its TextToSpeech. */
    private void start(boolean hud) {
        // setupService runs only the create step, so onServiceConnected() is called here by hand.
        s = Robolectric.setupService(AssistWXService.class);
        s.onServiceConnected();
        shadow = shadowOf(s);
        if (hud) {
            HudManager.getInstance(app);
            // Read right after HudManager is made, so the last TextToSpeech created is the HUD's.
            tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        } else {
            // Without the HUD, the service is switched to running directly so its flows act on
            // events.
            s.setRunning(true);
        }
    }

    /**
     * Children are added in argument order, so the tree reads in the same order as the call.
     */
    private AccessibilityNodeInfo node(String cls, String text, AccessibilityNodeInfo... children) {
        AccessibilityNodeInfo n = AccessibilityNodeInfo.obtain();
        n.setClassName(cls);
        n.setText(text);
        for (AccessibilityNodeInfo c : children) {
            shadowOf(n).addChild(c);
        }
        return n;
    }

    /** A clickable button whose clicks (and typed text) are recorded in clicked. */
    private AccessibilityNodeInfo button(String cls, String text) {
        AccessibilityNodeInfo n = node(cls, text);
        n.setClickable(true);
        // Records the action instead of performing it. ACTION_SET_TEXT logs the typed text itself;
        // any other action logs label:actionId, so a click on a button labelled X logs X:16.
        shadowOf(n).setOnPerformActionListener((action, args) -> {
            clicked.add(action == AccessibilityNodeInfo.ACTION_SET_TEXT
                    ? args.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString()
                    : text + ":" + action);
            return true;
        });
        return n;
    }

    private void event(int type, String cls) {
        AccessibilityEvent e = AccessibilityEvent.obtain(type);
        e.setPackageName("com.tencent.mm");
        e.setClassName(cls);
        s.onAccessibilityEvent(e);
    }

    /**
     * The ticker holds sender:text and the title holds the chat name, which differs from the
     * sender in a group. The intent's action "chat" is what started("chat") matches.
     */
    private void notify(String ticker, String title) {
        Notification n = new Notification();
        n.tickerText = ticker;
        n.extras.putString("android.title", title);
        // Every notification uses the same request code and action, so FLAG_UPDATE_CURRENT makes
        // the matching PendingIntent carry the newest extras.
        n.contentIntent = PendingIntent.getActivity(app, 0, new Intent("chat").putExtra("t", ticker),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        e.setPackageName("com.tencent.mm");
        e.setClassName(Notification.class.getName());
        e.setParcelableData(n);
        s.onAccessibilityEvent(e);
    }

    private boolean said(String text) {
        return TestHost.waitFor(() -> tts.getSpokenTextList().contains(text), 8000);
    }

    private boolean toast(String text) {
        return TestHost.waitFor(() -> ShadowToast.showedToast(text), 8000);
    }

    private boolean started(String component) {
        return TestHost.waitFor(() -> {
            // Each poll removes the next started activity from the queue, so activities that do
            // not match are used up and not seen again.
            Intent i = shadowOf(app).getNextStartedActivity();
            return i != null && (component.equals(i.getAction()) || i.getComponent() != null
                    && component.equals(i.getComponent().getClassName()));
        }, 8000);
    }

    /**
     * One direct and one group notification are each announced and stored. CONTACTS counts the two
     * chats, and each CONTACTn entry is checked only by its prefix because the tail is not fixed.
     */
    @Test
    public void notificationIsRecordedCountedAndAnnounced() {
        start(true);
        notify("张三:你好", "张三");
        notify("王五:开会", "工作群");
        assertTrue(said("收到张三的消息, 你好"));
        assertTrue(said("收到工作群成员王五的消息, 开会"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(2, prefs.getInt("CONTACTS", 0));
        assertTrue(prefs.getString("CONTACT0", "").startsWith("张三:0:1:"));
        assertTrue(prefs.getString("CONTACT1", "").startsWith("工作群:0:1:"));
    }

    @Test
    public void voiceKeyReadsTheNewestMessageWithItsSender() {
        // With no messages the voice key reports none. After a notification, the newest message is
        // read with its sender.
        start(true);
        TestHost.press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(said("没有新消息"));
        notify("张三:你好", "张三");
        assertTrue(said("收到张三的消息, 你好"));
        TestHost.press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE); // stops the announcement
        TestHost.press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(said("刚刚, 来自张三的消息, 你好"));
    }

    @Test
    public void keyAfterANotificationRecordsAVoiceReplyThatTheVoiceKeySendsAndTheKeyCancels() {
        start(true);
        AccessibilityNodeInfo talk = node("android.widget.Button", "按住 说话");
        // Screen bounds give the recording gesture a place to press on the talk button, which
        // follows three image views in the tree.
        talk.setBoundsInScreen(new Rect(100, 1700, 900, 1800));
        shadow.setRootInActiveWindow(node("android.widget.FrameLayout", null,
                node("android.widget.ImageView", null), node("android.widget.ImageView", null),
                node("android.widget.ImageView", null), talk));

        notify("张三:你好", "张三");
        // MEDIA_NEXT right after a notification opens that chat through the notification's intent.
        TestHost.press(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertTrue(started("chat"));
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.tencent.mm.ui.LauncherUI");
        assertTrue(TestHost.waitFor(() -> shadow.getGesturesDispatched().size() == 1, 3000));
        // willContinue() being true means the stroke does not lift, so the talk button stays held
        // while recording.
        assertTrue(shadow.getGesturesDispatched().get(0).description().getStroke(0).willContinue());
        assertTrue(s.isCalling());
        // the next window of the recording gives the anchor for a cancel
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "android.widget.FrameLayout");
        TestHost.press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        ShadowAccessibilityService.GestureDispatch send = shadow.getGesturesDispatched().get(1);
        assertTrue(send.callback() instanceof AssistWXService.SendGestureCallback);
        // Completing the send callback here lets the service finish, and finishing sends it to the
        // home screen.
        send.callback().onCompleted(send.description());
        assertTrue(shadow.getGlobalActionsPerformed().contains(AccessibilityService.GLOBAL_ACTION_HOME));

        notify("张三:在吗", "张三");
        TestHost.press(KeyEvent.KEYCODE_MEDIA_NEXT);
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.tencent.mm.ui.LauncherUI");
        // Three gestures so far: the first recording, the send, and the second recording. The
        // cancel is then the fourth.
        assertTrue(TestHost.waitFor(() -> shadow.getGesturesDispatched().size() == 3, 3000));
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "android.widget.FrameLayout");
        TestHost.press(KeyEvent.KEYCODE_MEDIA_NEXT);
        ShadowAccessibilityService.GestureDispatch cancel = shadow.getGesturesDispatched().get(3);
        assertTrue(cancel.callback() instanceof AssistWXService.CancelGestureCallback);
        cancel.callback().onCompleted(cancel.description());
        // Completing the cancel callback shows the cancel toast.
        assertTrue(toast("取消发送"));
    }

    @Test
    public void keyOtherwiseGuidesThroughTheContactsAndTheVoiceKeyPicksOne() {
        // Two stored contacts. MEDIA_NEXT with no fresh notification reads out the names, and
        // said() checks each name without checking order.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("CONTACTS", 2)
                .putString("CONTACT0", "李四:1:0:1000").putString("CONTACT1", "张三:5:0:1000").commit();
        start(true);
        TestHost.press(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertTrue(said("张三"));
        assertTrue(said("李四"));
        TestHost.press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(toast("你选择了李四"));
        assertTrue(started("com.tencent.mm.ui.LauncherUI"));
        // The pick is confirmed three ways: the toast, a start of the launcher screen and the
        // service's contactName.
        assertEquals("李四", s.contactName);
    }

    @Test
    public void locationChatGivesThePlaceAndTheProximityWaveNavigatesThere() {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // A 5 cm range means the reading of 0 sent later counts as near. The sensor is added
        // before start() so HudManager can find it.
        shadowOf(proximity).setMaximumRange(5f);
        shadowOf(sm).addSensor(proximity);
        start(true);
        shadow.setRootInActiveWindow(node("android.widget.FrameLayout", null,
                node("android.widget.TextView", "天安门广场"), node("android.widget.TextView", "北京市东城区")));
        notify("王五:[位置]", "王五");
        assertTrue(started("chat"));
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.tencent.mm.ui.LauncherUI");
        // The two text nodes of the location screen are spoken as the second followed by the
        // first, joined with nothing between them.
        assertTrue(said("北京市东城区天安门广场"));
        // the sensor's events come on the thread it was registered with
        Handler sensorThread = ReflectionHelpers.getField(HudManager.peekInstance(), "recogHandler");
        sensorThread.post(() -> shadowOf(sm).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(proximity, new float[] {0f}).build()));
        Intent[] nav = new Intent[1];
        // The first activity started after the wave is kept, and its poi extra must equal the
        // spoken place.
        assertTrue(TestHost.waitFor(() -> (nav[0] = shadowOf(app).getNextStartedActivity()) != null, 10000));
        assertEquals("北京市东城区天安门广场", nav[0].getStringExtra("poi"));
    }

    @Test
    public void openContactSendsAKnownIntentOrSearchesWechatUntilNoRowAfter3s() throws Exception {
        // Runs without the HUD. A name spelled differently from the notified sender still leads to
        // that sender's chat intent.
        start(false);
        notify("张三:你好", "张三");
        s.openContact("章三");
        assertTrue(started("chat"));

        // A recording node, so the text typed into this edit field shows up in clicked.
        AccessibilityNodeInfo edit = button("android.widget.EditText", null);
        shadow.setRootInActiveWindow(node("android.widget.FrameLayout", null, edit));
        s.openContact("王五");
        assertTrue(started("com.tencent.mm.ui.LauncherUI"));
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.tencent.mm.ui.LauncherUI");
        // The service types its own form of the name into the edit field. pendingSearch stays true
        // while the search is waiting for results.
        assertTrue(clicked.contains("wang2wu3"));
        assertTrue(s.pendingSearch);
        // 3 s on the wall clock since the typing, then the handler's next tick on the looper clock
        Thread.sleep(3000);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        // With no result row after 3 s, the search ends with the not-found toast and pendingSearch
        // is cleared.
        assertTrue(toast("没有找到联系人"));
        assertTrue(!s.pendingSearch);

        // another chat is shown: one back, and the name is typed on the next screen
        clicked.clear();
        // An open chat with someone else: an emoji button, a back image, the same edit field and a
        // content description naming that chat.
        AccessibilityNodeInfo chat = node("android.widget.FrameLayout", null, node("android.widget.ImageButton", "表情"),
                node("android.widget.ImageView", "返回"), edit);
        chat.setContentDescription("当前所在页面,与李四的聊天");
        shadow.setRootInActiveWindow(chat);
        // The same list is counted before and after, so the check shows exactly one new back
        // action.
        List<Integer> actions = shadow.getGlobalActionsPerformed();
        int backs = Collections.frequency(actions, AccessibilityService.GLOBAL_ACTION_BACK);
        s.openContact("王五");
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.tencent.mm.ui.chatting.ChattingUI");
        assertEquals(backs + 1, Collections.frequency(actions, AccessibilityService.GLOBAL_ACTION_BACK));
        // Nothing is typed on the chat screen; the name goes in only once the next screen arrives.
        assertTrue(!clicked.contains("wang2wu3"));
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.tencent.mm.ui.LauncherUI");
        assertTrue(clicked.contains("wang2wu3"));
    }

    @Test
    public void callScreenAnnouncesTheInviteVoiceKeyAnswersKeyHangsUp() {
        start(true);
        // The caller's name and the invite line sit in one layout, and the toast joins them with a
        // comma. The answer and hang-up buttons record their clicks.
        shadow.setRootInActiveWindow(node("android.widget.FrameLayout", null, node("android.widget.LinearLayout", null,
                node("android.widget.TextView", "王五"), node("android.widget.TextView", "邀请你进行语音通话")),
                button("android.widget.Button", "接听"), button("android.widget.Button", "挂断")));
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.tencent.mm.plugin.voip.ui.VideoActivity");
        assertTrue(toast("王五,邀请你进行语音通话"));
        TestHost.press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        // The voice key clicks answer. MEDIA_NEXT then clicks hang up.
        assertEquals("接听:" + AccessibilityNodeInfo.ACTION_CLICK, clicked.get(0));
        assertTrue(toast("接听通话"));
        TestHost.press(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("挂断:" + AccessibilityNodeInfo.ACTION_CLICK, clicked.get(1));
        assertTrue(toast("通话挂断"));
    }
}
