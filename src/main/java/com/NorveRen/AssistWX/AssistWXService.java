/*
 * Runs a hands-free WeChat assistant as an accessibility service. WeChat notifications are stored
 * as pending messages and per-contact intents and spoken through HudManager. Contacts are opened
 * by a spoken name, voice replies are recorded by holding the hold-to-talk button with a
 * dispatched gesture, and calls are answered or hung up by clicking labelled nodes. Control
 * arrives through onAccessibilityEvent, the key handlers handleKeyPress and handleVoiceKey, and
 * the broadcast receiver; long waits run on a HandlerThread (ServiceHandler) or on worker threads.
 * The state field, together with phase, mode, idle and waiting, is shared by these paths and
 * decides what the next window event does. setRunning(true) must run before any speech or toast
 * works, because postToast and postMessageText drop their text while handler is null.
 */
package com.NorveRen.AssistWX;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.app.Notification;
import android.app.PendingIntent;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Path;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;

import com.NorveRen.AssistWX.recog.Recognizer;
import com.NorveRen.AssistWX.recog.RecognizerImpl;
import com.NorveRen.AssistWX.recog.WakeUpRecognizer;
import com.NorveRen.AssistWX.util.ContactInfo;
import com.NorveRen.AssistWX.util.ContactIntent;
import com.NorveRen.AssistWX.util.PendingMessage;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * onServiceConnected publishes the running service in the static instance field, and onDestroy
 * clears it again; other code reaches the service through getInstance.
 */
public class AssistWXService extends AccessibilityService {
	/**
	 * These are the values of the state field. The sequence skips 7 after STATE_OPEN_CONTACT_NAME
	 * (6), so STATE_READ_QUOTED_TEXT is 8. As a result, no state constant equals
	 * MESSAGE_RED_PACKET (7), which handleNotification can also store in state.
	 */
	public final static int STATE_READY = 0;
	public final static int STATE_READ_NEW_MESSAGE = 1;
	public final static int STATE_PLAY_NEW_VOICE = STATE_READ_NEW_MESSAGE+1;
	public final static int STATE_FIND_LOCATION_UNEXPIRED = STATE_PLAY_NEW_VOICE+1;
	public final static int STATE_INSIDE_APP = STATE_FIND_LOCATION_UNEXPIRED+1;
	public final static int STATE_REPLY_PENDING_TEXT = STATE_INSIDE_APP+1; 
	public final static int STATE_OPEN_CONTACT_NAME = STATE_REPLY_PENDING_TEXT+1;
	public final static int STATE_READ_QUOTED_TEXT = STATE_OPEN_CONTACT_NAME+2;
	public final static int STATE_LIVE_VOICE_RECORDING = STATE_READ_QUOTED_TEXT+1;
	public final static int STATE_INCOMING_CALL = STATE_LIVE_VOICE_RECORDING+1;
	public final static int STATE_READ_STORED_MESSAGE = STATE_INCOMING_CALL+1;

	/**
	 * phase steps through the contact-open flow. In PHASE_READY the service looks for the search
	 * entry. PHASE_STAGE1 means the search page was reached but the name is still to be typed.
	 * PHASE_STAGE2 means the voice prompt was given and recording has started.
	 */
	private final static int PHASE_READY = 0; 
	private final static int PHASE_STAGE1 = PHASE_READY+1; 
	private final static int PHASE_STAGE2 = PHASE_STAGE1+1; 
	
	/**
	 * mode qualifies STATE_OPEN_CONTACT_NAME. ContactGuideRunnable reads names while it is
	 * MODE_NORMAL, MODE_PAUSE (set by handleVoiceKey) chooses the name just read, and
	 * MODE_WAIT_PRESS_TO_EXIT stops the guide at its next check.
	 */
	public final static int MODE_NORMAL = 0; 
	public final static int MODE_WAIT_PRESS_TO_EXIT = MODE_NORMAL+1; 
	public final static int MODE_PAUSE = MODE_WAIT_PRESS_TO_EXIT+1; 
	
	int mode = MODE_NORMAL;

	/**
	 * These are the message codes for ServiceHandler. MSG_STOP_SEARCH re-posts itself every 3 s
	 * for as long as the handler thread lives.
	 */
	private final static int MSG_STOP_SEARCH = 1;
	private final static int MSG_SEND_SPEECH = MSG_STOP_SEARCH+1;
	private final static int MSG_PLAY_VOICE = MSG_SEND_SPEECH+1;
	private final static int MSG_SHOW_TOAST = MSG_PLAY_VOICE+1;

	/**
	 * Message types share the state value space. MESSAGE_VOICE equals STATE_PLAY_NEW_VOICE (2),
	 * and MESSAGE_LOCATION equals STATE_FIND_LOCATION_UNEXPIRED (3). handleNotification relies on
	 * this when it passes the state constant as a location type.
	 */
	public final static int MESSAGE_VOICE = 2;
	public final static int MESSAGE_LOCATION = 3;
	public final static int MESSAGE_RED_PACKET = 7;
	
	private final static String[] textKeywords = { "转文字" };
	private final static String[] mapPackages = { "com.autonavi.minimap", "com.autonavi.BaiduMap","com.tencent.map"};

	/**
	 * Holds the current step of the service. It is written from the event callback, the key
	 * handlers, the worker threads and the gesture callbacks, so each reader sees whatever the
	 * last of them stored.
	 */
	int state;
	private int phase;
    /**
     * Holds the pinyin form of the requested name, which is typed into the search box; openChat
     * stores the raw name here instead.
     */
    public String targetContact;
    /**
     * Holds the name as spoken, which is matched against the open chat's title. It is null once a
     * stored notification intent has opened the chat, and the window events use that to skip the
     * search.
     */
    public String contactName;
    private String message;
    /**
     * latestText and previousText are the last and second-last TextView texts found by
     * readLastTexts; together they form a spoken location.
     */
    private String latestText;
    private String previousText;
    private String inviteText;
    /**
     * Holds the left-hand voice-bubble duration nodes, in tree order, collected by
     * collectQuoteNodes.
     */
    private ArrayList<AccessibilityNodeInfo> textNodes = new ArrayList<AccessibilityNodeInfo>();
    private ArrayList<AccessibilityNodeInfo> imageNodes = new ArrayList<AccessibilityNodeInfo>();
    public long gestureStart;
    public long gestureEnd;
    /**
     * Is false while PressToSpeakRunnable holds the talk button. tapCenter and swipeToDirection
     * act only when it is false and set it back to true, so the button is released only once.
     */
    boolean idle = true;
    public long lastActivityTime;
    private boolean speakingNow;
    /**
     * Counts how many bubbles to step back from the last one when a stored voice message is
     * replayed; it is copied from PendingMessage.repeatCount.
     */
    private int skipCount;
    public long waitStart;
    /**
     * Is true while playVoiceBubble counts down a bubble's seconds. Clearing it ends that
     * countdown early, and canRespond returns false while it is set.
     */
    private boolean waiting;
    /**
     * When set, speakText cuts short its per-character wait.
     */
    private boolean interrupted;
    private boolean silent;
    private boolean muted = false;
    /**
     * Holds the stroke that PressToSpeakRunnable keeps pressed. tapCenter and swipeToDirection
     * continue this stroke to lift the finger, so it must be set before either of them runs.
     */
    GestureDescription.StrokeDescription strokeDesc;
    Path upwardPath;
    Path swipePath;
    Path centerPath;
    GestureDescription.Builder swipeBuilder;
    GestureDescription.Builder tapBuilder;
    GestureDescription.Builder centerBuilder;
	/**
	 * Holds the bounds of the third-last ImageView found during a recording. swipeToDirection
	 * drags the held finger there; while it is null, the release becomes a plain tap, which sends
	 * the recording.
	 */
	private Rect anchorRect;
	/**
	 * When true, openContactFromList matches rows by the pinyin of targetContact. When false, it
	 * matches rows whose raw text contains contactName.
	 */
	private boolean searchMode;
	   
	private int messageType;
	/**
	 * Starts out true, and setRunning(true) clears it. While paused, notifications are ignored and
	 * scroll events only count the contact of the open chat.
	 */
	boolean paused = true;

	private boolean callAnswered;
	/**
	 * Holds one PendingIntent per contact key, taken from notifications. The last entry is the
	 * most recently touched contact, which replyToLast and hasRecentActivity read.
	 */
	private ArrayList<ContactIntent> pendingIntents = new ArrayList<ContactIntent>();
	/**
	 * Keeps pending messages in arrival order. removeExpiredMessages expects the oldest message
	 * first, and processNextMessage takes the last one.
	 */
	private ArrayList<PendingMessage> messages = new ArrayList<PendingMessage>();
	/**
	 * Holds contact usage statistics, kept sorted by ContactInfo's natural order; the contact
	 * guide reads names in this order.
	 */
	ArrayList<ContactInfo> contacts = new ArrayList<ContactInfo>();
	/**
	 * Stores the key CONTACTS as the count, and the keys CONTACT0 to CONTACTn-1 as
	 * 'name:calls:messages:lastTime' strings.
	 */
	private SharedPreferences prefs;
	
	private ServiceHandler handler = null;
	private HandlerThread handlerThread = null;
	
	/**
	 * Holds the bounds of the hold-to-talk button; the press, release and cancel gestures all
	 * start from its centre.
	 */
	Rect screenBounds = new Rect();
    private BroadcastReceiver screenReceiver = new ScreenReceiver(this);
	private String packageName;
	
	protected WakeUpRecognizer wakeRecognizer;

	/**
	 * Receives the result of findClickableWithText; callers null it before each search.
	 */
	AccessibilityNodeInfo clickTarget;
	private int contactCount;
	private MediaPlayer ringPlayer;
	private AccessibilityNodeInfo ringNode;
	public static AssistWXService instance;

	/**
	 * Its wake-up results are sent to ServiceMessageHandler on the main looper.
	 */
	Recognizer recognizer = new RecognizerImpl(new ServiceMessageHandler(this));
	/**
	 * pendingSearch and lastSearchTime are set when a name is typed into the search box. The next
	 * text-selection event then tries to open a matching row, and MSG_STOP_SEARCH gives up after 3
	 * s.
	 */
	public boolean pendingSearch;
	public long lastSearchTime;
	int hitCount;
	int state_1;
    
    /**
     * Stamps the newest pending message with the current time, so that the 5-second check in
     * processNextMessage treats it as fresh.
     */
    private void updateLastTime() {
    	if(messages.size()>0)
			messages.get(messages.size()-1).time = System.currentTimeMillis();
	}

	/**
	 * Rebuilds contacts from preferences. An entry that does not split into exactly four fields is
	 * skipped, which is why the counters strip ':' from names before storing them.
	 */
	private void loadContacts() {
    	contactCount = 0;
    	if(prefs==null)
    		prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	if(prefs!=null) {
    		contactCount = prefs.getInt("CONTACTS", 0);
    		for(int i=0; i<contactCount; i++) {
    			String val = prefs.getString(String.format("%s%d", "CONTACT", i), null);
            	if(val!=null) {
            		String[] params = val.split(":");
            		if(params.length==4)
            			contacts.add(new ContactInfo(params[0], Long.valueOf(params[1]), Long.valueOf(params[2]), Long.valueOf(params[3])));
            	}
    		}
    	}
    	Collections.sort(contacts);
    }

	/**
	 * If an ImageView described as '返回' is present, it presses back and waits 1.2 s for the
	 * earlier screen before it looks for the search entry. The result is whatever trySearchContact
	 * returns.
	 */
	private boolean tryDismissDialog() {
		AccessibilityNodeInfo rootNode = getRootInActiveWindow();
		AccessibilityNodeInfo backButton = findReturnButton(rootNode);
		if(backButton!=null) {
			performGlobalAction(GLOBAL_ACTION_BACK);
			sleepMillis(1200);
		}
		return trySearchContact(); 
	}
	
	/**
	 * Runs on a text-selection event after a name was typed, and needs a ListView in the window.
	 * It picks the first matching TextView, clicks it (or its clickable ancestor) and counts the
	 * label as a call with that contact. It returns true only if a row was clicked.
	 */
	private boolean openContactFromList() {
		boolean opened = false;
		AccessibilityNodeInfo rootNode = getRootInActiveWindow();
		AccessibilityNodeInfo listView = findNodeByClassExact(rootNode, "android.widget.ListView", null);
		if(listView!=null) {
			List<AccessibilityNodeInfo> labels = rootNode.findAccessibilityNodeInfosByText("联系人");
			if(labels!=null) {
				AccessibilityNodeInfo node = null;
				if(searchMode)
					node = findNodeByClass(rootNode, "android.widget.TextView", targetContact);
				else
					node = findNodeByClassContains(rootNode, "android.widget.TextView", contactName);
				if(node!=null) {
					if(node.getText()!=null && node.getText().toString()!=null) {
						// A row whose text holds '搜一搜', '查找' or '包含' is dropped. The content
						// description is tested only when the text is null.
						if(node.getText().toString().contains("搜一搜") || node.getText().toString().contains("查找") || node.getText().toString().contains("包含"))
							node = null;
					}
					else if(node.getContentDescription()!=null && node.getContentDescription().toString()!=null) {
						if(node.getContentDescription().toString().contains("搜一搜") || node.getContentDescription().toString().contains("查找") || node.getContentDescription().toString().contains("包含"))
							node = null;
					}
				}
				if(node!=null) {
					clickNode(node);
					if(node.getText()!=null && node.getText().toString()!=null)
						handleText(node.getText().toString(), false);
					else if(node.getContentDescription()!=null && node.getContentDescription().toString()!=null)
						handleText(node.getContentDescription().toString(), false);
					opened = true;
				}
			}
		}
		return opened;
	}

	/**
	 * The phase guard means repeated window events start only one recording for each opened chat.
	 * The wait is 300 ms per prompt character, so the 5-character prompt takes 1.5 s and ends
	 * before the button is pressed.
	 */
	private void promptSpeak() {
		if(phase!=PHASE_STAGE2) {
			setStage(PHASE_STAGE2);
			String speech = "请开始说话";
			postToast(speech);
			sleepMillis(speech.length()*300);
			startListening();
		}
	}
	
	/**
	 * Searches depth-first for a node of className whose text or description, after conversion to
	 * pinyin, contains text. So text must already be pinyin, as targetContact is. A node of the
	 * class that does not match is not searched below; only nodes of other classes are descended
	 * into.
	 */
	private AccessibilityNodeInfo findNodeByClass(AccessibilityNodeInfo parent, String className, String text) {
		if(parent!=null && (!TextUtils.isEmpty(className) || !TextUtils.isEmpty(text))) {
			int count = parent.getChildCount();
			for(int i=0; i<count; i++) {
				AccessibilityNodeInfo node = parent.getChild(i);
				if(className.equals(node.getClassName().toString())) {
					if(TextUtils.isEmpty(text))
						return node;
					else if(node.getContentDescription()!=null && node.getContentDescription().toString()!=null && toPinyinString(node.getContentDescription().toString()).contains(text))
						return node;
					else if(node.getText()!=null && node.getText().toString()!=null && toPinyinString(node.getText().toString()).contains(text))
						return node;
				}
				else {
					AccessibilityNodeInfo result = findNodeByClass(node, className, text);
					if(result!=null)
						return result;
				}
			}		
		}
		return null;
	}

	public static AssistWXService getInstance() {
		return instance;
	}

	/**
	 * Sends a notification's content intent only while the keyguard is not up. A cancelled intent
	 * is only logged.
	 */
	private void sendIntent(PendingIntent intent) {
		if(!isLocked()) {
			try {
				intent.send();
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Splits the ticker "sender:body" at its first ':'; a body that contains ':' is kept whole.
	 */
	private void handleNotification(AccessibilityEvent event) {
        String group = null;
        String sender = "";
        String body = "";
        String quote = "";
    	boolean opened = false;
        // Only events that carry a Notification are handled. The ticker supplies the sender and
        // body, and the title supplies any group.
        if(event.getParcelableData()!=null && event.getParcelableData() instanceof Notification) {
			Notification notification = (Notification) event.getParcelableData();
            if (notification.tickerText != null) {
                String ticker = notification.tickerText.toString();
                if(ticker != null) {
                    String [] sps = ticker.split(":", 2);
                    if(sps.length > 1){
                		sender = sps[0].trim();
                        body = sps[1].trim();
                    }
                    else
                        body = sps[0].trim();
                }
            }
            // A title containing '、' is split, and its second part is taken as the group.
            // Otherwise the title counts as a group unless it equals the sender. For example,
            // ticker 'A: hi' with title 'A' gives no group and the contact 'A'.
            if(notification.extras != null && notification.extras.toString() != null) {
                String title = notification.extras.getString(Notification.EXTRA_TITLE);
                if(title != null) {
                    String[] strs = title.split("、");
                    if(strs.length > 1)
                        group = strs[1];
                    else if(!sender.equals(strs[0]))
                        group = strs[0];
                }
            }

            // When there is a group, the contact becomes the group name and the group is put in
            // front of the spoken sender. A group name that already contains '群' gets only '成员'
            // added.
            if(group!=null || !sender.equals("")) {
				String contact = group==null?sender:group;
        		int type;
        		if(group!=null) {
        			if(group.contains("群"))
        				sender = group+"成员"+sender;
        			else
        				sender = group+"群成员"+sender;
        		}
            	// The bracketed tag in the body picks the type. Voice and location set opened, so
            	// the chat is opened at once to play or read it. Red packets and plain text are
            	// only announced.
            	if(body.contains("[微信红包]")) {
                    quote = sender+"的红包消息";
            		type = MESSAGE_RED_PACKET;
            	}
            	else if(body.contains("[语音]")) {
            		messageType = MESSAGE_VOICE;
                    quote = sender+"的语音消息";
            		type = MESSAGE_VOICE;
                    opened = true;
            	}
            	else if(body.contains("[位置]")) {
                    quote = sender+"的位置消息";
            		type = STATE_FIND_LOCATION_UNEXPIRED;
                    opened = true;
            	}
            	else {
                    quote = sender+"的消息, "+body;
                    message = quote;
            		messageType = STATE_READ_NEW_MESSAGE;
            		type = STATE_READ_NEW_MESSAGE;
            	}

            	// Notifications whose contact is the voice-call or video-call label are not stored
            	// here; calls are followed through window events instead.
            	if(!contact.equals("语音通话") && !contact.equals("视频通话")) {
	            	// One fixed pair of contact and body shows the version on the HUD instead of
	            	// being stored.
	            	if(contact.equals("王小明") && body.equals("显示听说微信的版权信息")) {
	            		if(!paused) {
							HudManager.peekInstance().showVersion();
						}
	            	}
	            	else {
	            		// create message for later handling
	            		recordMessage(contact.replaceAll(":", ""), type, quote);
	        			addPendingIntent(contact.replaceAll(":", ""), notification.contentIntent);
	            		handleText(contact, true);
	        			// Only when canRespond allows it is state switched to the message type and
	        			// the message announced. Otherwise the message waits for
	        			// processNextMessage.
	        			if(canRespond()) {
	                		state = type;
	                		lastActivityTime = System.currentTimeMillis();
	        				postMessageText("收到"+quote);
	                		updateLastTime(); 
	        				moveIntentToEnd(contact.replaceAll(":", ""));
	                        if (opened) {
	                            sendIntent(notification.contentIntent);
	                        }
	        			}
	            	}
            	}
            }
        }
	}

	/**
	 * First prunes messages older than one day (86400000 ms). A new voice message raises
	 * repeatCount on earlier voice messages from the same key, so each one knows how many newer
	 * bubbles follow it. For example, the first of two voices from A ends with repeatCount 1. A
	 * new location replaces earlier locations from the same key.
	 */
	private void recordMessage(String from, int type, String detail) {
		removeExpiredMessages(86400000);
		PendingMessage msg = new PendingMessage(from, type, detail);
		msg.time = System.currentTimeMillis();
		switch(type) {
		case MESSAGE_VOICE:
			for(PendingMessage temp:messages) {
				if(temp.key.equals(from) && temp.type==MESSAGE_VOICE)
					temp.repeatCount++;
			}
			msg.repeatCount = 0;
			break;
		case MESSAGE_LOCATION: {
			Iterator<PendingMessage> iterator = messages.iterator();
			while(iterator.hasNext()) {
				PendingMessage temp = iterator.next();
				if(temp.key.equals(from) && temp.type==MESSAGE_LOCATION) {
					iterator.remove();
				}
			}
		}
		break;
		default:
			break;
		}
		messages.add(msg);
	}

	/**
	 * Keeps at most one entry per key: the old entry is removed and the new one appended, which
	 * makes this contact the most recent. The loop breaks right after the removal, so the for-each
	 * iterator never advances over the changed list.
	 */
	private void addPendingIntent(String key, PendingIntent intent) {
		synchronized(pendingIntents) {
			for(ContactIntent contactIntent:pendingIntents) {
				if(contactIntent.getKey().equals(key)) {
					pendingIntents.remove(contactIntent);
					break;
				}
			}
			pendingIntents.add(new ContactIntent(key, intent));
		}
	}

	/**
	 * Texts that contain any of the four dialog words are not counted. Otherwise isMessage chooses
	 * between the message counter and the call counter.
	 */
	private synchronized void handleText(String text, boolean isMessage) {
		if(!text.contains("登录过期")&&!text.contains("重新登录")&&!text.contains("确定")&&!text.contains("取消"))
		if(isMessage)
			countContactMessage(text);
		else
			countContactCall(text);
	}

	/**
	 * Reads the secure settings. Accessibility must be on (value 1), and the colon-separated list
	 * of enabled services must contain 'package/canonical class name', compared without regard to
	 * case. A missing ACCESSIBILITY_ENABLED setting leaves the value at 0, so the answer is false.
	 */
	public static boolean isServiceEnabled(Context context) {
		String service = context.getPackageName() + "/" + AssistWXService.class.getCanonicalName();
		int accessibilityEnabled = 0;
		try {
			accessibilityEnabled = Settings.Secure.getInt(context.getApplicationContext().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
		}
		catch(Settings.SettingNotFoundException snfe) {			
		}
		TextUtils.SimpleStringSplitter stringColonSplitter = new TextUtils.SimpleStringSplitter(':');
	    if (accessibilityEnabled == 1) {
			String settingValue = Settings.Secure.getString(
				context.getApplicationContext().getContentResolver(),
				Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
			if(settingValue!=null) {
				stringColonSplitter.setString(settingValue);
				while(stringColonSplitter.hasNext()) {
					String accessibilityService = stringColonSplitter.next();
					if(accessibilityService.equalsIgnoreCase(service))
						return true;
				}
			}
		}
	    return false;
	}

	/**
	 * Tests whether the rect's centre x is left of half the screen width; for example, a centre at
	 * 300 on a 1080-pixel-wide screen counts as left. collectQuoteNodes uses this to keep only
	 * left-hand bubbles.
	 */
	private boolean isOnLeftSide(Rect rect) {
		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		return rect.centerX()<metrics.widthPixels/2;
	}

	/**
	 * Walks down to the leaf nodes and sets clickTarget on each clickable leaf whose text or
	 * description equals caption. Each match overwrites the previous one, so clickTarget ends up
	 * holding the last match found in depth-first order, and callers read clickTarget rather than
	 * the return value.
	 */
	private boolean findClickableWithText(AccessibilityNodeInfo node, String caption) {
		if(node!=null) {
			int count = node.getChildCount();
			if(count>0) {
				for(int i=0; i<count; i++) {
					findClickableWithText(node.getChild(i), caption);
				}
			}
			else {
				if(node.getText()!=null && node.getText().equals(caption) && node.isClickable()) {
					clickTarget = node;
					return true;
				}
				if(node.getContentDescription()!=null && node.getContentDescription().equals(caption) && node.isClickable()) {
					clickTarget = node;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Works like findNodeByClass but matches the raw text by substring. At the first child without
	 * a class name it returns null for that parent, and the caller then goes on with the parent's
	 * next sibling.
	 */
	private AccessibilityNodeInfo findNodeByClassContains(AccessibilityNodeInfo parent, String className, String text) {
		if(parent!=null && (!TextUtils.isEmpty(className) || !TextUtils.isEmpty(text))) {
			int count = parent.getChildCount();
			for(int i=0; i<count; i++) {
				AccessibilityNodeInfo node = parent.getChild(i);
				if(node.getClassName()==null)
					return null;
				if(className.equals(node.getClassName().toString())) {
					if(TextUtils.isEmpty(text))
						return node;
					else if(node.getContentDescription()!=null  && node.getContentDescription().toString().contains(text))
						return node;
					else if(node.getText()!=null && node.getText().toString().contains(text))
						return node;
				}
				else {
					AccessibilityNodeInfo result = findNodeByClassContains(node, className, text);
					if(result!=null)
						return result;
				}
			}		
		}
		return null;
	}

	// drops messages older than maxAge, starting from the oldest
	private void removeExpiredMessages(long maxAge) {
		// The loop stops at the first message that is still within maxAge, so the list must be in
		// time order. With maxAge 86400000, a message stamped 25 hours ago is removed.
		long oldest = System.currentTimeMillis() - maxAge;
		Iterator<PendingMessage> iterator = messages.iterator();
		while(iterator.hasNext()) {
			PendingMessage msg = iterator.next();
			if(msg.time >= oldest)
				break;
			iterator.remove();
		}
	}

	/**
	 * Visits the leaves depth-first. Each TextView text moves the previous latestText into
	 * previousText, so after the walk the two fields hold the last two TextView texts.
	 */
	private void readLastTexts(AccessibilityNodeInfo parent) {
		if(parent!=null) {
			int count = parent.getChildCount();
			if(count>0) {
				for(int i=0; i<count; i++) {
					readLastTexts(parent.getChild(i));
				}
			}
			else if(parent.getClassName().equals("android.widget.TextView")) {
				if(parent.getText()!=null) {
					previousText = latestText;
					latestText = parent.getText().toString();
				}
			}
		}
	}

	/**
	 * From Lollipop on, the text is set directly with ACTION_SET_TEXT. On earlier versions it goes
	 * onto the clipboard and is pasted into the focused node.
	 */
	private void setNodeText(AccessibilityNodeInfo node, String text) {
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
			Bundle arguments = new Bundle();
			arguments.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text);
			node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments);
		}
		else {
			ClipData clip = ClipData.newPlainText("AssistWX", text);
			((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(clip);
			node.performAction(AccessibilityNodeInfo.ACTION_FOCUS);
			node.performAction(AccessibilityNodeInfo.ACTION_PASTE);
		}
	}

	/**
	 * Lists the states entered from a notification. MESSAGE_RED_PACKET is included because
	 * handleNotification stores the message type in state.
	 */
	private boolean isNotificationState(int type) {
		return type==STATE_READ_NEW_MESSAGE || type==STATE_PLAY_NEW_VOICE || type==STATE_FIND_LOCATION_UNEXPIRED || type==STATE_INSIDE_APP || type==MESSAGE_RED_PACKET;
	}

	/**
	 * Like findNodeByClassContains, but the text or description must equal text. A null or empty
	 * text matches the first node of the class, which is how trySearchContact's empty-string call
	 * finds any EditText.
	 */
	private AccessibilityNodeInfo findNodeByClassExact(AccessibilityNodeInfo parent, String className, String text) {
		if(parent!=null && (!TextUtils.isEmpty(className) || !TextUtils.isEmpty(text))) {
			int count = parent.getChildCount();
			for(int i=0; i<count; i++) {
				AccessibilityNodeInfo node = parent.getChild(i);
				if(node.getClassName()==null)
					return null;
				if(className.equals(node.getClassName().toString())) {
					if(TextUtils.isEmpty(text))
						return node;
					else if(node.getContentDescription()!=null  && text.equals(node.getContentDescription().toString()))
						return node;
					else if(node.getText()!=null && text.equals(node.getText().toString()))
						return node;
				}
				else {
					AccessibilityNodeInfo result = findNodeByClassExact(node, className, text);
					if(result!=null)
						return result;
				}
			}
		}
		return null;
	}

	/**
	 * Looks for one of the four call-invitation labels preceded by a TextView sibling, and sets
	 * inviteText to 'caller,label'. For example, siblings 'A' and '邀请你进行语音通话' give 'A,邀请你进行语音通话'.
	 * Each subtree search starts with inviteText null, and the loop stops once a subtree has set
	 * it.
	 */
	private void findInviteText(AccessibilityNodeInfo parent) {
		if(parent!=null) {
			int count = parent.getChildCount();
			if(count>0) {
				for(int i=0; i<count; i++) {
					AccessibilityNodeInfo node = parent.getChild(i);
					if(node.getText()!=null && (node.getText().equals("邀请你进行视频通话") || node.getText().equals("邀请你进行语音通话")|| node.getText().equals("邀请你加入视频通话") || node.getText().equals("邀请你加入语音通话"))) {
						if(i>0) {
							AccessibilityNodeInfo caption = parent.getChild(i-1);
							if(caption.getClassName().equals("android.widget.TextView") && caption.getText()!=null) {
								inviteText = caption.getText()+","+node.getText();
								break;
							}
						}
					}
					inviteText = null;
					findInviteText(node);
					if(inviteText!=null)
						break;
				}
			}
		}
	}

	private boolean isRecordState(int type) {
		return type==STATE_READ_STORED_MESSAGE || type==STATE_READ_QUOTED_TEXT;
	}

	private synchronized void setStage(int newStage) {
		phase = newStage; 
	}

	/**
	 * Drops any bubble that is still queued, so only the latest request plays; playback then runs
	 * on the handler thread.
	 */
	private void postNodeMessage(AccessibilityNodeInfo node) {
		if(handler!=null) {
			handler.removeMessages(MSG_PLAY_VOICE);
			Message message = Message.obtain();
			message.what = MSG_PLAY_VOICE;
			message.obj = node;
			handler.sendMessage(message);
		}
	}

	/**
	 * Reads the bubble length in seconds from the node's text, with quote marks removed: for
	 * example, 5" gives 5. It clicks the parent's first child to start playback and then waits
	 * count+1 seconds (6 in the example) unless waiting is cleared. When muted, it skips playback
	 * but still finishes the flow.
	 */
	private void playVoiceBubble(AccessibilityNodeInfo node) {
		if(node==null || node.getContentDescription() ==null)
			return;
		int count = Integer.parseInt(node.getText().toString().replaceAll("\"", "").trim());
		waiting = true;
		if(!muted) {
			AccessibilityNodeInfo parent = node.getParent();
			if(parent.getChild(0)!=null && parent.getChild(0).isClickable()) {
				parent.getChild(0).performAction(AccessibilityNodeInfo.ACTION_CLICK);				
				for(int i=0; i<count+1 && waiting; i++) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		waiting = false;
		if(canRespond())
			finishCurrent();
	}

	/**
	 * Treats leaves whose text contains '"' as voice-bubble durations, and appends those on the
	 * left half in tree order.
	 */
	private void collectQuoteNodes(AccessibilityNodeInfo parent) {
		if(parent!=null) {
			int count = parent.getChildCount();
			if(count>0) {
				for(int i=0; i<count; i++) {
					collectQuoteNodes(parent.getChild(i));
				}
			}
			else if(parent.getText()!=null && parent.getText().toString().contains("\"")) {
				Rect bounds = new Rect();
				parent.getBoundsInScreen(bounds);
				if(isOnLeftSide(bounds))
					textNodes.add(parent);
			}
		}
	}

	/**
	 * Moves the entry for key to the end of the list, which marks it as the latest contact. If key
	 * has no entry, nothing changes.
	 */
	private void moveIntentToEnd(String key) {
		synchronized(pendingIntents) {
			PendingIntent intent = null;
			for(ContactIntent contactIntent:pendingIntents) {
				if(contactIntent.getKey().equals(key)) {
					intent = contactIntent.getIntent();
					pendingIntents.remove(contactIntent);
					break;
				}
			}
			if(intent!=null)
				pendingIntents.add(new ContactIntent(key, intent));
		}
	}

	/**
	 * Collects ImageView leaves in tree order; the recording code takes the third from last as the
	 * swipe target.
	 */
	private void collectImageNodes(AccessibilityNodeInfo parent) {
		if(parent!=null) {
			int count = parent.getChildCount();
			if(count>0) {
				for(int i=0; i<count; i++) {
					collectImageNodes(parent.getChild(i));
				}
			}
			else if(parent.getClassName()!=null && "android.widget.ImageView".equals(parent.getClassName().toString())) {
				imageNodes.add(parent);
			}
		}
	}

	/**
	 * For a known contact, it raises the call count, stamps the time and rewrites the preference
	 * entry whose stored name matches. An unknown name is appended as entry number contactCount
	 * with one call: with 3 contacts, it is stored as CONTACT3 and CONTACTS becomes 4. Re-sorting
	 * keeps the guide order in line with the new counts.
	 */
	private void countContactCall(String name) {
		name = name.replaceAll(":", "");
    	for(int i=0; i<contactCount; i++) {
    		ContactInfo info = contacts.get(i);
    		if(info.name.equals(name)) {
    			info.callCount++;
    			info.lastTime = System.currentTimeMillis();
    			for(int j=0; j<contactCount; j++) {
    				String val = prefs.getString(String.format("%s%d", "CONTACT", j), null);
                	if(val!=null) {
                		String[] params = val.split(":");
                		if(params.length==4) {
                			if(name.equals(params[0])) {
                				prefs.edit().putString(String.format("%s%d", "CONTACT", j), String.format("%s:%d:%d:%d", info.name, 
                  						info.callCount, info.messageCount, info.lastTime)).apply();
                			}
                		}
                	}
    			}
    			Collections.sort(contacts);
    			return;
    		}
    	}
    	contactCount++;
    	prefs.edit().putInt("CONTACTS", contactCount).apply();
   		ContactInfo info = new ContactInfo(name, 1, 0, System.currentTimeMillis());
   		contacts.add(info);
    	prefs.edit().putString(String.format("%s%d", "CONTACT", contactCount-1), 
				String.format("%s:%d:%d:%d", info.name, info.callCount, info.messageCount, info.lastTime)).apply();
		Collections.sort(contacts);
	}

	private AccessibilityNodeInfo findReturnButton(AccessibilityNodeInfo rootNode) {
		return findNodeByClassExact(rootNode, "android.widget.ImageView", "返回");
	}

	/**
	 * Same scheme as countContactCall, but it counts messages; a new name starts with 0 calls and
	 * 1 message.
	 */
	private void countContactMessage(String name) {
		name = name.replaceAll(":", "");
    	for(int i=0; i<contactCount; i++) {
    		ContactInfo info = contacts.get(i);
    		if(info.name.equals(name)) {
    			info.messageCount++;
    			info.lastTime = System.currentTimeMillis();
    			for(int j=0; j<contactCount; j++) {
    				String val = prefs.getString(String.format("%s%d", "CONTACT", j), null);
                	if(val!=null) {
                		String[] params = val.split(":");
                		if(params.length==4) {
                			if(name.equals(params[0])) {
                				prefs.edit().putString(String.format("%s%d", "CONTACT", j), String.format("%s:%d:%d:%d", info.name, 
                  						info.callCount, info.messageCount, info.lastTime)).apply();
                			}
                		}
                	}
    			}
    			Collections.sort(contacts);
    			return;
    		}
    	}
    	contactCount++;
    	prefs.edit().putInt("CONTACTS", contactCount).apply();
   		ContactInfo info = new ContactInfo(name, 0, 1, System.currentTimeMillis());
   		contacts.add(info);
    	prefs.edit().putString(String.format("%s%d", "CONTACT", contactCount-1), 
				String.format("%s:%d:%d:%d", info.name, info.callCount, info.messageCount, info.lastTime)).apply();
		Collections.sort(contacts);
	}

	/**
	 * Queues text for speakText on the handler thread. Unlike postNodeMessage, it keeps texts
	 * already queued, so they are spoken in order.
	 */
	private void postMessageText(String text) {
		if(handler!=null) {
			Message message = Message.obtain();
			message.what = MSG_SEND_SPEECH;
			message.obj = text;
			handler.sendMessage(message);
		}
	}

	/**
	 * Returns whether going home is allowed: no call, not silent and not paused. It presses home
	 * only when execute is also true.
	 */
	private boolean tryGoHome(boolean execute) {
		boolean proceed = state!=STATE_INCOMING_CALL && !silent && !paused;
		if(proceed && execute)
			performGlobalAction(GLOBAL_ACTION_HOME);
		return proceed;
	}

	/**
	 * Text over 200 characters is replaced by a fixed notice. Unlike speakText, it does not block
	 * and leaves speakingNow untouched; toasts use it.
	 */
	final void speakLong(String text) {
		if (text.length() > 200) {
			text = "因消息内容太长被忽略";
		}
		else {
			text = text.trim();
		}
		if (HudManager.peekInstance() != null)
			HudManager.peekInstance().speak(text);
	}
	
	/**
	 * Runs on the guide thread. After announcing the choice, it opens the chat through a stored
	 * intent whose key equals the name. Otherwise it launches WeChat's main screen with
	 * contactName set, so the window events search for the name.
	 */
	final void openChat(String from) { 
		String speech = "你选择了"+from;
		postToast(speech);
		sleepMillis(speech.length()*300);
		handleText(from, false);
		for(ContactIntent contactIntent:pendingIntents) {
			if(contactIntent.getKey().equals(from)) {
				contactName = null;
				sendIntent(contactIntent.getIntent());
				return;
			}
		}
		contactName = from;
    	targetContact = from;
		Intent i = new Intent();
		ComponentName comp = new ComponentName("com.tencent.mm",
				"com.tencent.mm.ui.LauncherUI");
		i.setAction(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setComponent(comp);
		startActivity(i);
	}

	/**
	 * Focuses the first EditText, waits 300 ms and sets the text. It then arms pendingSearch, so
	 * the next text-selection event and the 3 s timeout of MSG_STOP_SEARCH take over.
	 */
	private boolean typeIntoEditText(String text) {
		if(text!=null) {
			AccessibilityNodeInfo editNode = findNodeByClassExact(getRootInActiveWindow(), "android.widget.EditText", null);
			if(editNode!=null) {
				editNode.performAction(AccessibilityNodeInfo.ACTION_FOCUS);
				sleepMillis(300);
				setNodeText(editNode, text);				
				pendingSearch = true;
				lastSearchTime = System.currentTimeMillis();
				return true;
			}
		}
		return false;
	}

	/**
	 * Releases the held talk button so the recording is sent. It continues strokeDesc with a 1 ms,
	 * 2-pixel move back across the centre, with willContinue false, which lifts the finger in
	 * place. SendGestureCallback then finishes the flow.
	 */
	final synchronized void tapCenter() {
		if(!idle) {
	        idle = true;
	        gestureStart = 0;
	        centerPath = null;
	        centerBuilder = null;
	        centerPath = new Path();
	        centerBuilder = new GestureDescription.Builder();
	        centerPath.moveTo(screenBounds.centerX()+1, screenBounds.centerY());
	        centerPath.lineTo(screenBounds.centerX()-1, screenBounds.centerY());
        	GestureDescription.StrokeDescription newStroke = strokeDesc.continueStroke(centerPath, 0, 1, false);  				
        	centerBuilder.addStroke(newStroke);	  				
        	dispatchGesture(centerBuilder.build(), new SendGestureCallback(this), null);
	        gestureEnd = 0;
		}
	}

	/**
	 * Cancels the recording instead of sending it. It continues the held stroke from the centre to
	 * anchorRect's centre over 480 ms and lifts there, and CancelGestureCallback reports the
	 * cancel. Without anchorRect, it falls back to tapCenter.
	 */
	private synchronized void swipeToDirection() {
		if(!idle) {
			if(anchorRect==null)
				tapCenter();
			else {
		        idle = true;
		        gestureStart = 0;
		        upwardPath = null;
		        swipeBuilder = null;
		        upwardPath = new Path();
		        swipeBuilder = new GestureDescription.Builder();
		        upwardPath.moveTo(screenBounds.centerX()+1, screenBounds.centerY());
		        upwardPath.lineTo(anchorRect.centerX(), anchorRect.centerY());
	        	GestureDescription.StrokeDescription newStroke = strokeDesc.continueStroke(upwardPath, 0, 480, false);  				
	        	swipeBuilder.addStroke(newStroke);	  				
	        	dispatchGesture(swipeBuilder.build(), new CancelGestureCallback(this), null);
		        gestureEnd = 0;
			}
		}
	}

	/**
	 * Acts only when idle. It marks the button as held and switches the chat to hold-to-talk if
	 * that switch is shown. The press itself runs on a new thread, because it can block for up to
	 * 60 s.
	 */
	private synchronized void startListening() {
		if(idle) {
			idle = false;
			AccessibilityNodeInfo rootNode = getRootInActiveWindow();
			clickTarget = null;
			findClickableWithText(rootNode, "切换到按住说话");
			if(clickTarget!=null)
				clickNode(clickTarget);
			Thread thread = new Thread(new PressToSpeakRunnable(this));
			thread.start();
		}
	}

	/**
	 * Announcements are allowed only when the HUD, if present, permits speech, no bubble is
	 * playing, the service is not paused, and no contact opening, reply, recording or call is in
	 * progress.
	 */
	private boolean canRespond() {
		boolean respond = true;
		if(HudManager.peekInstance()!=null) {
			respond &= HudManager.peekInstance().shouldSpeak();
		}
		return respond & !waiting && state!=STATE_OPEN_CONTACT_NAME && state!=STATE_REPLY_PENDING_TEXT && state!=STATE_LIVE_VOICE_RECORDING && state!=STATE_INCOMING_CALL && !paused;
	}

	final void interruptSpeech() {
		interrupted = true;
		if (HudManager.peekInstance() != null) {
			HudManager.peekInstance().pauseVoice();
		}
		speakingNow = false;
	}

	private boolean isLocked() {
		android.app.KeyguardManager myKM = (android.app.KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		return myKM.inKeyguardRestrictedInputMode();
	}

	/**
	 * Returns the first reading of a Chinese character in lower-case pinyin with its tone number,
	 * for example 'zhong1'. It returns null for characters that have no reading, such as Latin
	 * letters.
	 */
	public String toPinyin(char cc) {
		String[] spells = null;
		try {
			HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
			format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
			spells = PinyinHelper.toHanyuPinyinStringArray(cc, format);
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			e.printStackTrace();
		}
		return spells != null ? spells[0] : null;
	}
	
	/**
	 * waitStart records when MODE_PAUSE was entered and is set to 0 for any other mode.
	 */
	public void setMode(int newMode) {
		mode = newMode;
		if(newMode==MODE_PAUSE)
			waitStart = System.currentTimeMillis();
		else
			waitStart = 0;
	}

	public void sleepMillis(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Climbs from v to its nearest clickable ancestor, stopping at the window root, and clicks
	 * that node, so a click on a plain label reaches the clickable row around it.
	 */
	public void clickNode(AccessibilityNodeInfo v) {
		AccessibilityNodeInfo root = getRootInActiveWindow();
		while(v!=null && !v.isClickable() && v!=root)
			v = v.getParent();
		if(v!=null && v.isClickable())
			v.performAction(AccessibilityNodeInfo.ACTION_CLICK);
	}

	/**
	 * Deletes a contact by copying the last stored entry into the removed entry's slot and
	 * lowering CONTACTS by one, so the stored indices stay 0..count-1. For example, removing
	 * CONTACT1 of 3 copies CONTACT2 into CONTACT1 and sets CONTACTS to 2.
	 */
	public void removeContact(String name) {
		name = name.replaceAll(":", "");
    	for(int i=0; i<contactCount; i++) {
    		ContactInfo info = contacts.get(i);
    		if(info.name.equals(name)) {
    			String move = prefs.getString(String.format("%s%d", "CONTACT", contactCount-1), null);
    			if(move!=null) {
        			for(int j=0; j<contactCount; j++) {
        				String val = prefs.getString(String.format("%s%d", "CONTACT", j), null);
                    	if(val!=null) {
                    		String[] params = val.split(":");
                    		if(params.length==4) {
                    			if(name.equals(params[0])) {
                    				prefs.edit().putString(String.format("%s%d", "CONTACT", j), move).apply();
                    				break;
                    			}
                    		}
                    	}
        			}
    			}
    			contactCount--;
    			prefs.edit().putInt("CONTACTS", contactCount).apply();
    			contacts.remove(i);
    			Collections.sort(contacts);
    			return;
    		}
    	}
	}
	
	public void setSearchMode(boolean newMode) {
		searchMode = newMode;
	}
	
	/**
	 * With speak set and a caption, it announces the caption and presses back. It then returns
	 * state, mode and phase to their starting values.
	 */
	public void resetState(boolean speak, String caption) {
    	if(speak&&caption!=null) {    	
    		postToast(caption);
    		performGlobalAction(GLOBAL_ACTION_BACK);
    	}
    	state = STATE_READY;
    	setMode(MODE_NORMAL);
    	setStage(PHASE_READY);
    	contactName = null;
	}

	public void stopWaiting() {
		waiting = false;
		interruptSpeech();
	}

	/**
	 * Blocks the caller. After starting speech, it waits 300 ms per character as a length
	 * estimate, so 10 characters hold the thread for 3 s, unless interruptSpeech sets interrupted.
	 * Afterwards, in a notification or record state, it refreshes the newest message's time and
	 * re-appends the last pending contact.
	 */
	public void speakText(String text) {
		if(text.length() > 200) {
			text = "因消息内容太长被忽略";
		}
		else {
			text = text.trim();
		}
		speakingNow = true;
		if(HudManager.peekInstance()!=null)
			HudManager.peekInstance().speak(text);
		interrupted = false;
		for (int i = 0; i < text.length()&&!interrupted; i++) {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		interrupted = false;
		speakingNow = false;
		if(isNotificationState(state))
			updateLastTime();
		if(isRecordState(state)||isNotificationState(state)) {
			int max = pendingIntents.size();
			if(max>0) {
				moveIntentToEnd(pendingIntents.get(max-1).getKey());
			}
		}
	}

	/**
	 * From the ready state it goes home. Otherwise it ends the recording, sending it with
	 * tapCenter or cancelling it with swipeToDirection, and returns to ready.
	 */
	public void handleBack(boolean withTapCenter) {
    	lastActivityTime = System.currentTimeMillis();
    	if(state==STATE_READY)
    		performGlobalAction(GLOBAL_ACTION_HOME);
    	else {
    		if(withTapCenter)
    			tapCenter();
    		else
    			swipeToDirection();
    		state = STATE_READY;
    	}
	}

	/**
	 * Shared end of the flows. It updates message and intent order as speakText does, clears the
	 * call and search flags, and goes home unless paused, silent or on a call; finally it returns
	 * to ready.
	 */
	public void finishCurrent() {
		if(isNotificationState(state))
			updateLastTime();
		if(isRecordState(state)||isNotificationState(state)) {
			int max = pendingIntents.size();
			if(max>0) {
				moveIntentToEnd(pendingIntents.get(max-1).getKey());
			}
		}
		callAnswered = false;
		searchMode = false;
    	lastActivityTime = System.currentTimeMillis();
		if(!paused && !silent && state!=STATE_INCOMING_CALL)
			performGlobalAction(GLOBAL_ACTION_HOME);
    	state = STATE_READY;
	}

	public void postToast(String text) {
		if(handler!=null) {
			Message message = Message.obtain();
			message.what = MSG_SHOW_TOAST;
			message.obj = text;
			handler.sendMessage(message);
		}
	}

	/**
	 * Pausing stops the handler thread, wake-up listening and queued speech. Resuming starts
	 * wake-up listening and a new thread, and schedules MSG_STOP_SEARCH after 3 s.
	 */
	public void setRunning(boolean running) {
		paused = !running;
		toggleWakeUp(running);
		if(paused) {
			if(speakingNow) {
				interruptSpeech();
			}
			if(handler!=null) {
				handler.removeMessages(MSG_STOP_SEARCH);
				handler.removeMessages(MSG_SEND_SPEECH);
				// Quitting the looper ends the handler thread. Once handler is null, later toasts
				// and speech are dropped until the service is resumed.
				handler.getLooper().quit();
				handler.removeCallbacks(null);
				handlerThread = null;
				handler = null;
			}
			// A recording in progress is sent, and a running contact guide is stopped, before the
			// final finishCurrent.
			if(state==STATE_LIVE_VOICE_RECORDING) {
				handleBack(true);
				resetState(false, "");
			}
			else if(state==STATE_OPEN_CONTACT_NAME) {
	    		setMode(MODE_WAIT_PRESS_TO_EXIT);
		    	sleepMillis(1200);
				resetToIdle();
			}
			// Clearing waiting lets playVoiceBubble's countdown end at its next one-second check.
			if(waiting) {
				waiting = false;
				sleepMillis(200);
			}
			finishCurrent();
		} else {
            if (handler == null) {
                // A new HandlerThread is created on each resume, and the first MSG_STOP_SEARCH
                // starts the 3 s search-timeout loop.
                handlerThread = new HandlerThread("AssistWX");
                handlerThread.start();
                handler = new ServiceHandler(handlerThread.getLooper(), this);
				handler.sendEmptyMessageDelayed(MSG_STOP_SEARCH, 3000);
			}
		}
	}

	/**
	 * Takes the newest pending message, the last in the list, says when it arrived, and removes
	 * it. A message under 5 s old is announced as just arrived, while a location that new starts
	 * navigation instead. Older messages are timed as HH点mm分ss秒, prefixed with '昨天' when the date
	 * differs; the one-day pruning keeps that to yesterday. For example, 09:05:03 today gives
	 * '09点05分03秒, 来自A'.
	 */
	public void processNextMessage() {
		if(canRespond()) {
			state = STATE_READ_STORED_MESSAGE;
			int max = messages.size();
			PendingMessage msg;
			if(max>0 && (msg=messages.get(max-1))!=null) {
    			long currentTime = System.currentTimeMillis();
    			String speech = msg.detail;
				if(msg.from!=null) {
					if(isNotificationState(msg.type))
						moveIntentToEnd(msg.key);
        			// A location with an empty detail is only reported as lacking detail, and the
        			// method returns with the message still in the list.
        			if(currentTime-msg.time<5000&&msg.type==MESSAGE_LOCATION) {
        				if(TextUtils.isEmpty(msg.detail)) {
        					postToast("没有详细位置信息");
        					return;
        				}
        				postToast("开始导航:");
        				if (HudManager.peekInstance() != null)
							HudManager.peekInstance().navigateTo(speech.trim());
	        		} else if(currentTime-msg.time<5000) {
	        			postMessageText("刚刚, 来自"+msg.from);
	        		} else {
	        			SimpleDateFormat sdf    =   new SimpleDateFormat("HH点mm分ss秒"); 
	        			String  nowtime           =sdf.format(msg.time);	
	        			SimpleDateFormat sdf2    =   new SimpleDateFormat("yyyy-MM-dd"); 
						if(nowtime==null) nowtime = "";
	        			postMessageText((sdf2.format(currentTime).equals(sdf2.format(msg.time))?nowtime:"昨天"+nowtime)+", 来自"+msg.from);
	        		}
				}
				// A voice message reopens its chat through the latest matching intent, with
				// skipCount set so that the window event plays the right bubble.
				switch(msg.type) {
					case MESSAGE_VOICE:
						state = STATE_READ_QUOTED_TEXT;
						for(int i = pendingIntents.size()-1; i>=0; i--) {
							ContactIntent contactIntent = pendingIntents.get(i);
							if(msg.key.equals(contactIntent.getKey())) {
								PendingIntent intent = contactIntent.getIntent();
								if(intent!=null) {
		        					skipCount = msg.repeatCount;
									sendIntent(intent);
									break;
								}
							}
						}
						break;
				}
				messages.remove(msg);
    			lastActivityTime = System.currentTimeMillis();
    			moveIntentToEnd(msg.key);
    		} else {
    			postToast("没有新消息");
    			tryGoHome(true);
    		}
		}
	}

	/**
	 * Runs a voice command. Stored notification intents are tried first, matched by exact name or
	 * by equal pinyin, so '李' and '里' (both 'li3') reach the same contact. Otherwise it launches
	 * WeChat with state STATE_OPEN_CONTACT_NAME and contactName set, so the next window events
	 * search for targetContact. Any exception is swallowed.
	 */
	public void openContact(String name) {
		try {
			if (HudManager.peekInstance() != null
					&& HudManager.peekInstance().showLicenseIfNeeded()) {
				return;
			}
			resetState(false, "");
	    	state = STATE_OPEN_CONTACT_NAME;
	    	contactName = name;
	    	targetContact = toPinyinString(name);
	    	if(targetContact!=null) {
	    		boolean wechat = true;
		    	for(ContactIntent contactIntent:pendingIntents) {
					if(contactIntent.getKey().equals(name)) {
						contactName = null;
						sendIntent(contactIntent.getIntent());
						handleText(name, false);
						wechat = false;
						break;
					}
					String pinyin = toPinyinString(contactIntent.getKey());
					if(pinyin!=null&&!TextUtils.isEmpty(pinyin)&&pinyin.equals(targetContact)) {
						contactName = null;
						sendIntent(contactIntent.getIntent());
						handleText(contactIntent.getKey(), false);
						wechat = false;
						break;
					}
				}
				if(wechat) {
					Intent i = new Intent();
					ComponentName comp = new ComponentName("com.tencent.mm",
							"com.tencent.mm.ui.LauncherUI");
					i.setAction(Intent.ACTION_MAIN);
					i.addCategory(Intent.CATEGORY_LAUNCHER);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.setComponent(comp);
					startActivity(i);
				}
	    	}
		} catch(Exception e) {
		}
	}

	/**
	 * Silence stops a bubble countdown and any speech. A recording in progress is sent and the
	 * flow is finished.
	 */
	public void setSilent(boolean value) {
		silent = value;
		if(silent) {
			stopWaiting();
			if(state==STATE_LIVE_VOICE_RECORDING) {
				tapCenter();
				finishCurrent();
			}
		}
	}

	/**
	 * Joins the pinyin of each character and keeps characters that have no reading, so '张A'
	 * becomes 'zhang1A'.
	 */
	public String toPinyinString(String name) {
		StringBuffer summary = new StringBuffer();
		for(int i=0; i<name.length(); i++) {
			String pinyin = toPinyin(name.charAt(i));
			if(pinyin==null)
				summary.append(name.charAt(i)); 
			else
				summary.append(pinyin);
		}
		return summary.toString();
	}

	/**
	 * Opens the chat of the last pending intent for a voice reply. It speaks the 7-character
	 * prompt, waits 2.1 s plus 300 ms, and sets STATE_REPLY_PENDING_TEXT so that the next window
	 * event calls startListening; only then does it send the intent.
	 */
	public void replyToLast() {
		synchronized(pendingIntents) {
			int max = pendingIntents.size();
			if(max>0) {
				PendingIntent intent = pendingIntents.get(max-1).getIntent();
				if(intent!=null) {
					String prompt = "回复请开始说话";
					postToast(prompt);
					sleepMillis(prompt.length()*300);
					sleepMillis(300);
		    		lastActivityTime = System.currentTimeMillis();
		    		state = STATE_REPLY_PENDING_TEXT;
					sendIntent(intent);
					handleText(pendingIntents.get(max-1).getKey(), false);
				}
			}
			else {
				postToast("没有找到联系人");
			}
		}
	}

	public void setMuted(boolean value) {
		muted = !value;
		if(speakingNow && muted) {
			interruptSpeech();
		}
	}
	
	/**
	 * Acts only during STATE_INCOMING_CALL. The first answer request pauses HUD recognition and
	 * answers; answer false, or a call that is already answered, hangs up and finishes.
	 */
	public void handleCallAnswer(boolean answer) {
		if(state==STATE_INCOMING_CALL) {
			if(speakingNow)
				interruptSpeech();
			if(!callAnswered && answer) {
		        if(HudManager.peekInstance()!=null)
		        	HudManager.peekInstance().suspendRecognition();
				answerCall(true);
				postToast("接听通话");
			} else {
				answerCall(false);
				postToast("通话挂断");
				finishCurrent();
			}
		}
	}

	public boolean isAnswered() {
		return callAnswered;
	}

	/**
	 * Records the choice and clicks the clickable node labelled '接听' to answer or '挂断' to hang up,
	 * if such a node is present.
	 */
	public void answerCall(boolean answer) {
		callAnswered = answer;
		AccessibilityNodeInfo rootNode = getRootInActiveWindow();
		clickTarget = null;
		if(answer)
			findClickableWithText(rootNode, "接听");
		else
			findClickableWithText(rootNode, "挂断");
		if(clickTarget!=null)
			clickNode(clickTarget);
	}

	public boolean isCalling() {
		return state==STATE_LIVE_VOICE_RECORDING;
	}

	/**
	 * Acts only when the request differs from the current state. Starting creates a
	 * WakeUpRecognizer with a fixed pid and a keyword file from assets; stopping stops, releases
	 * and clears it. It reads prefs, so loadContacts must have run first.
	 */
	public synchronized void toggleWakeUp(boolean start) {
		boolean wake = wakeRecognizer!=null;
		if((start&&!wake)||(!start&&wake)) {
			if(wakeRecognizer == null) {
				wakeRecognizer = new WakeUpRecognizer(this, recognizer);
				Map<String, Object> params = new HashMap<String,Object>();
				prefs.getInt("language", 0);
				params.put("pid", 19363);
				params.put("kws-file", "assets:///WakeUp.bin");
				wakeRecognizer.start(params);
			}
			else {
				wakeRecognizer.stop();
				wakeRecognizer.release();
				wakeRecognizer = null;
			}
		}
	}
	
	/**
	 * True while the contact guide is reading names.
	 */
	public boolean isOpeningContact() {
		return state==STATE_OPEN_CONTACT_NAME&&mode==MODE_NORMAL&&!searchMode;
	}
	
	public boolean isGuiding() {
		return state==STATE_OPEN_CONTACT_NAME&&mode == MODE_NORMAL&&!searchMode;
	}

	/**
	 * Uses the last two TextView texts found by readLastTexts, latest first, as the destination;
	 * both texts must be set.
	 */
	public void speakNavigationInfo() {
		if(speakingNow) {
			interruptSpeech();
		}
		String newText = latestText!=null&&previousText!=null?latestText+previousText:"";
    	if(!TextUtils.isEmpty(newText)) {
    		if (HudManager.peekInstance() != null) {
    			postToast("开始导航:");
				HudManager.peekInstance().navigateTo(newText.trim());
    		}
    	}
    	else
    		postToast("没有导航信息");
	}

	/**
	 * Handles the voice key. When HudManager reports mode 1, it leaves that mode, pressing back
	 * unless either of two listed packages is installed. Otherwise the first step that applies
	 * wins: stop speech (ending a new text message), stop a playing bubble (ending a new or quoted
	 * voice), answer a call or press the '免提' box during one, send a recording, choose the name in
	 * the guide, or read the next stored message.
	 */
	public void handleVoiceKey() {
		try {
			if (HudManager.peekInstance() != null && HudManager.peekInstance().getMode() == 1) {
				if (HudManager.peekInstance().isInstalled("com.autonavi.minimap") || HudManager.peekInstance().isInstalled("com.baidu.BaiduMap")) {
					postToast("听说微信退出导航模式");
				} else {
					performGlobalAction(GLOBAL_ACTION_BACK);
				}
				HudManager.peekInstance().setMode(0);
			} else {
				if(speakingNow) {
					interruptSpeech();
					sleepMillis(200);
					if(state==STATE_READ_NEW_MESSAGE) {
						state = STATE_READY;
						return;
					}
				}
				if(waiting) {
					int last = state;
					waiting = false;
					sleepMillis(1100);
					if(last==STATE_PLAY_NEW_VOICE || last==STATE_READ_QUOTED_TEXT) {
						state = STATE_READY;
						return;
					}
				}
				if(state==STATE_INCOMING_CALL) {
					if(!callAnswered) {
				        if(HudManager.peekInstance()!=null)
				        	HudManager.peekInstance().suspendRecognition();
						answerCall(true);
						postToast("接听通话");
					} else {
						AccessibilityNodeInfo speakerButton = findNodeByClassExact(getRootInActiveWindow(), "android.widget.CheckBox", "免提");
						clickNode(speakerButton);
					}
				}
				else if(state==STATE_LIVE_VOICE_RECORDING) {
					handleBack(true);
					resetState(false, "");
				}
				else if(state==STATE_OPEN_CONTACT_NAME && mode==MODE_NORMAL) {
					setMode(MODE_PAUSE);
				}
				else {
			        processNextMessage();
				}
			}
		}
		catch(Exception e) {
		}
	}

	/**
	 * True during a call, a recording or the contact guide, or when the last pending intent's time
	 * is less than 5 s ago.
	 */
	public boolean hasRecentActivity() {
        boolean active = state==STATE_INCOMING_CALL||state==STATE_LIVE_VOICE_RECORDING||isOpeningContact();
        if(pendingIntents.size()>0) {
        	long lastTime = pendingIntents.get(pendingIntents.size()-1).getTime();
        	if(System.currentTimeMillis()-lastTime<5000)
        		active = true;
        }
        return active;
	}

	/**
	 * The key hangs up calls and ends recording or contact opening. Otherwise it replies to a
	 * notification newer than 5 s, or else starts a contact search.
	 */
	public void handleKeyPress() {
		try {
			if(HudManager.peekInstance()==null || !HudManager.peekInstance().showLicenseIfNeeded()) {
				boolean recentMessage = false;
				if(speakingNow) {
					interruptSpeech();
					sleepMillis(200);
				}
				if(state==STATE_INCOMING_CALL) {
					answerCall(false);
					postToast("通话挂断");
					finishCurrent();
				}
				else if(state==STATE_LIVE_VOICE_RECORDING) {
					handleBack(false);
					resetState(false, "");
				}
				else if(isOpeningContact()) {
					resetToIdle();
				}
		        else if(canRespond())  {
		        	if(pendingIntents.size()>0) {
		            	long lastTime = pendingIntents.get(pendingIntents.size()-1).getTime();
		            	if(System.currentTimeMillis()-lastTime<5000)
		        			recentMessage = true;
		        	}
		        	if(recentMessage)
		        		replyToLast();
		        	else
		        		searchContacts();
		        }
			}
		}
		catch(Exception e) {
		}
	}

	/**
	 * Runs the spoken contact guide on its own thread, because it blocks for about 2 s per name
	 * plus the speaking time.
	 */
	public void searchContacts() {
    	searchMode = false;
        if(contacts.size()>0) {
    		state = STATE_OPEN_CONTACT_NAME;
            Thread thread = new Thread(new ContactGuideRunnable(this));
            thread.start();
        }
        else {
			postToast("没有找到联系人");
        }
	}
	
	/**
	 * Clicks the RelativeLayout described as '搜索' and waits 1.7 s for the search page. Failing
	 * that, it focuses any EditText already on screen. It returns whether either was found.
	 */
	public boolean trySearchContact() {
		AccessibilityNodeInfo rootNode = getRootInActiveWindow();
		boolean searched = false;
		AccessibilityNodeInfo searchButton = findNodeByClassExact(rootNode, "android.widget.RelativeLayout", "搜索");
		if(searchButton!=null) {
			clickNode(searchButton);
			sleepMillis(1700);
			searched = true;
		} else {
			AccessibilityNodeInfo editNode = findNodeByClassExact(rootNode, "android.widget.EditText", "");
			if(editNode!=null) {
				editNode.performAction(AccessibilityNodeInfo.ACTION_FOCUS);
				searched = true;
			}
		}
		return searched;
	}

	/**
	 * Handles only WeChat events, though packageName is recorded first for every event.
	 * Text-selection events finish a typed search, and notification events feed
	 * handleNotification. Scroll events while paused count the open chat's contact, and scroll or
	 * window-state events while running advance the current flow by state. Exceptions are
	 * swallowed.
	 */
	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		try {
	    	if(event.getPackageName()!=null) 
	    		packageName = event.getPackageName().toString();
	    	if(event.getPackageName()==null || !event.getPackageName().equals("com.tencent.mm"))
	    		return;
	    	int type = event.getEventType();
			if(event.getClassName()==null)
				return;
	    	String className = event.getClassName().toString();
        	switch (type) {
        		case AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED:
        	    	if(pendingSearch) {
        	    		if(openContactFromList()) {
        	    			pendingSearch = false;
        	    			lastSearchTime = 0;
    						sleepMillis(1200);
    						promptSpeak();
        	    		}
        	    	}
        			return;
        		case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:
        			if(!paused) {
	        			handleNotification(event);
        			}
        			return;
        		case AccessibilityEvent.TYPE_VIEW_SCROLLED:
        			if(paused) {
        				AccessibilityNodeInfo emojiNode = findNodeByClassExact(getRootInActiveWindow(), "android.widget.ImageButton", "表情");
        				if(emojiNode!=null) {
        					AccessibilityNodeInfo rootNode = getRootInActiveWindow();
        					if(rootNode==null || rootNode.getContentDescription()==null)
        						return;
        					String announcement = rootNode.getContentDescription().toString();
        					// The window description names the open chat. A bracketed suffix is
        					// cut off when it sits directly before '的聊天', so '当前所在页面,与G(5)的聊天'
        					// gives 'G'.
        					if(announcement!=null&&announcement.contains("当前所在页面,与")&&announcement.contains("的聊天")) {
        						int index = announcement.lastIndexOf('(');
        						int last = announcement.lastIndexOf(')');
        						int start = announcement.indexOf("的聊天");
        						if(index>0&&last>index&&last==start-1) {
	        						handleText(announcement.substring("当前所在页面,与".length(), index), false);
	        						return;
        						}
        						handleText(announcement.substring("当前所在页面,与".length(), start), false);
        					} 
        				}
        				return;
        			}
        			// A LinearLayout scroll resets the state to ready, so the dispatch below ends
        			// in finishCurrent.
        			if(className.equals("android.widget.LinearLayout")) {
	        			state = STATE_READY;
	        			sleepMillis(300);
        			}
       			break;
        		case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
        			break;
    			default:
    				return;
        	}
        	if(paused)
        		return;

    		// Gives the window 300 ms to settle before its nodes are read.
    		sleepMillis(300);
			// During a recording, the first event with three or more ImageViews fixes the cancel
			// target as the third from last.
			if (anchorRect == null && state == STATE_LIVE_VOICE_RECORDING) {
				imageNodes.clear();
				collectImageNodes(getRootInActiveWindow());
				if (imageNodes.size() >= 3) {
					anchorRect = new Rect();
					imageNodes.get(imageNodes.size() - 3).getBoundsInScreen(anchorRect);
				}
				imageNodes.clear();
			}
    		// Searches for a contact. If a chat is open (an emoji button is present) and its title
    		// holds the name, it prompts for speech. If another chat is open, it goes back and
    		// looks for search. With no chat open, it finds the search entry and types the pinyin
    		// name. Each failure announces that no contact was found.
    		if(state==STATE_OPEN_CONTACT_NAME && contactName!=null) {
    			if(phase==PHASE_READY) {
    				AccessibilityNodeInfo emojiNode = findNodeByClassExact(getRootInActiveWindow(), "android.widget.ImageButton", "表情");
    				if(emojiNode!=null) {
    					String announcement = getRootInActiveWindow().getContentDescription()!=null?getRootInActiveWindow().getContentDescription().toString():null;
    					if(announcement!=null) {
    						if(announcement.contains(contactName)) {
        						promptSpeak();
        						return;
        					} else if(announcement.contains("当前所在页面,")&&announcement.contains("的聊天")) {
		    	    			findReturnButton(getRootInActiveWindow());
		    	    			if(!tryDismissDialog()) {
	        						resetState(true, "没有找到联系人");
	        						finishCurrent();
		    	    			}
		    	    			else
		    	    				setStage(PHASE_STAGE1);
		    	    			return;
	        				}
    					}
    				}
	    			if(!tryDismissDialog()) {
						sleepMillis(300);
						resetState(true, "没有找到联系人");
						finishCurrent();
	    			}
	    			else {
	    	    		if(!typeIntoEditText(targetContact)) {
    						sleepMillis(300);
    						resetState(true, "没有找到联系人");
    						finishCurrent();
	    				}
	    			}
    			} else if(phase==PHASE_STAGE1) {
    	    		if(!typeIntoEditText(targetContact)) {
						sleepMillis(300);
						resetState(true, "没有找到联系人");
						finishCurrent();
    				}
    			}
    		}
			else if (className.equals("com.tencent.mm.plugin.voip.ui.VideoActivity")
					|| className.equals("com.tencent.mm.plugin.multitalk.ui.MultiTalkMainUI")) {
				stopWaiting();
				if (state == STATE_LIVE_VOICE_RECORDING) {
					state = STATE_INCOMING_CALL;
					tapCenter();
				}
				state = STATE_INCOMING_CALL;
				findInviteText(getRootInActiveWindow());
				if (inviteText != null)
					postToast(inviteText);
			}
			else {
				// Reaching the main or chat screen during a call means that the call has ended.
				if((className.equals("com.tencent.mm.ui.LauncherUI")||className.equals("com.tencent.mm.ui.chatting.ChattingUI")) && state==STATE_INCOMING_CALL) {
					postToast("通话挂断");
					state = STATE_READY;
				}
				// In the ready state, window events end the flow; during a recording they are
				// ignored; a pending reply starts the voice recording.
				if(state==STATE_READY)
					finishCurrent();
				else if(state!=STATE_LIVE_VOICE_RECORDING) {
					if(state==STATE_REPLY_PENDING_TEXT) {
						ringNode = null;
						startListening();
					}
					else if(className.equals("android.widget.LinearLayout")||(className.equals("com.tencent.mm.ui.LauncherUI"))||className.equals("android.widget.ListView")) {
						if(state==STATE_OPEN_CONTACT_NAME&&contactName==null) {
							sleepMillis(300);
							promptSpeak();
						}
						else {
			    			// For a location, it looks for the newest location message whose
			    			// detail is null. If one is found, it fills the detail from the last
			    			// two TextViews on screen, speaks it and marks the contact. It then
			    			// goes home.
			    			if(state==STATE_FIND_LOCATION_UNEXPIRED) {
			    				PendingMessage locationMessage = null;
			    				for(int i = messages.size()-1; i>=0; i--) {
			    					PendingMessage temp = messages.get(i);
			    					if(temp.type==MESSAGE_LOCATION&&temp.detail==null) {
			    						locationMessage = temp;
			    						break;
			    					}
			    				}
			    				if(locationMessage!=null) {
			    					readLastTexts(getRootInActiveWindow());
			    					String detail = "";
			    					if(latestText!=null)
			    						detail+=latestText;
			    					if(previousText!=null)
			    						detail+=previousText;
			    					locationMessage.detail = detail;
									postMessageText(detail);
							    	moveIntentToEnd(locationMessage.key);
			    				}
			        			if(!paused)
			        				performGlobalAction(GLOBAL_ACTION_HOME);
			        			return;
			    			}
							
							// For a new voice, it plays the last left-hand bubble.
							if(state==STATE_PLAY_NEW_VOICE) {
								if(getRootInActiveWindow()!=null) {
					    			textNodes.clear();
					        		collectQuoteNodes(getRootInActiveWindow());
								}
						    	if(textNodes.size()>0) {
						    		postNodeMessage(textNodes.get(textNodes.size()-1));
						    		updateLastTime();
						    	}
							}
							else {
								// For a stored voice, it plays the bubble skipCount places before
								// the last one; for example, 4 bubbles with skipCount 1 plays the
								// third. With too few bubbles, it falls through to finishCurrent.
								if(state==STATE_READ_QUOTED_TEXT) {
									if(getRootInActiveWindow()!=null) {
						    			textNodes.clear();
						        		collectQuoteNodes(getRootInActiveWindow());
										if(textNodes.size()>skipCount && textNodes.size()>0) {
						    				postNodeMessage(textNodes.get(textNodes.size()-1-skipCount));
											textNodes.clear();
											return;
										}
									}
								}
								else if(state==STATE_INCOMING_CALL && callAnswered)
									callAnswered = false;
								finishCurrent();
							}
						}
					}
				}
			}
        } catch(Exception e) {
        }
	}

	/**
	 * Stops the handler thread and the ring player. It unregisters the receiver only when this is
	 * the published instance, which registered it in onServiceConnected, and then disables the
	 * service.
	 */
	@Override
	public void onDestroy() {	
		if(handler!=null) {
			handler.getLooper().quit();
			handlerThread = null;
			handler.removeCallbacks(null);
			handler = null;
		}
		if(ringPlayer!=null) {
			ringPlayer.stop();
			ringPlayer.release();
			ringPlayer = null;
		}
		if(instance==this)
			unregisterReceiver(screenReceiver);
		disableSelf();
		instance = null;
	}

	@Override
	public void onInterrupt() {
		Log.d("DrivingIM", "onInterrupt...");
	}

	@Override
	protected boolean onKeyEvent(KeyEvent event) {
		return super.onKeyEvent(event);
	}

	/**
	 * Publishes the instance and loads contacts, which also sets prefs for toggleWakeUp. It then
	 * registers the screen and headset receiver, starts R.raw.feng looping, and creates the
	 * HudManager when auto_state is stored as true.
	 */
	@Override
	protected void onServiceConnected() {
		super.onServiceConnected();
        instance = this;
        loadContacts();    
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        registerReceiver(screenReceiver, filter);
		if(ringPlayer==null) {
			ringPlayer = MediaPlayer.create(this, R.raw.feng);
			ringPlayer.setLooping(true);
			ringPlayer.start();
		}
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("auto_state", false) && HudManager.peekInstance() == null) {
			HudManager.getInstance(this);
		}
	}

	/**
	 * MODE_WAIT_PRESS_TO_EXIT, rather than MODE_NORMAL, makes a running ContactGuideRunnable stop
	 * at its next check; finishCurrent then goes home.
	 */
	public void resetToIdle() {
		state = STATE_READY;
		setMode(MODE_WAIT_PRESS_TO_EXIT);
		setStage(PHASE_READY);
		contactName = null;
		finishCurrent();
	}

	public void startAutoMode() {
		if (HudManager.peekInstance() == null) {
			HudManager.getInstance(this);
		}
	}

	/**
	 * Called when a Bluetooth headset connects.
	 */
	public void restoreAutoState() {
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("auto_state", false) && HudManager.peekInstance() == null) {
			HudManager.getInstance(this);
		}
	}

	/**
	 * Swipes up at the screen's horizontal centre from two thirds of its height to half, over 500
	 * ms. The callback only refreshes lastActivityTime.
	 */
	public void swipeUp() {
		Path swipePath = new Path();
        GestureDescription.Builder swipeBuilder = new GestureDescription.Builder();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        swipePath.moveTo(dm.widthPixels/2,dm.heightPixels*2/3);
        swipePath.lineTo(dm.widthPixels/2,dm.heightPixels/2);
        GestureDescription.StrokeDescription strokeDescription = new GestureDescription.StrokeDescription(swipePath, 0L, 500L, false);
        swipeBuilder.addStroke(strokeDescription);
        dispatchGesture(swipeBuilder.build(), new UnlockGestureCallback(this), null);
	}

	 /**
	  * Tears everything down: the handler thread, the ring player, the gesture paths and builders,
	  * and the HUD, followed by onDestroy. Setting idle to true keeps tapCenter and
	  * swipeToDirection from using the cleared strokeDesc.
	  */
	 public void releaseAll() {
			if(handler!=null) {
	    		handler.getLooper().quit();
	        	handlerThread = null;
	    		handler.removeCallbacks(null);
	    		handler = null;
			}
			if(ringPlayer!=null) {
				ringPlayer.stop();
				ringPlayer.release();
				ringPlayer = null;
			}
			if(upwardPath!=null) {
	      		upwardPath.reset();
	      		upwardPath = null;
			}
			if(swipePath!=null) {
	      		swipePath.reset();
	      		swipePath = null;
			}
			if(centerPath!=null) {
	      		centerPath.reset();
	      		centerPath = null;
			}
        	idle = true;
			swipeBuilder = null;
			tapBuilder = null;
			centerBuilder = null;
			strokeDesc = null;
			if(HudManager.peekInstance()!=null) {
				HudManager.peekInstance().stopAll();
			}
			onDestroy();
	 } 	

	/**
	 * Runs the service's queued work on its own thread: speech, toasts and voice bubbles. Every
	 * 3 s it also ends a contact search that has opened no row for 3 s.
	 */
	static class ServiceHandler extends Handler {
		private final AssistWXService service;

		ServiceHandler(Looper looper, AssistWXService service) {
			super(looper);
			this.service = service;
		}

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_STOP_SEARCH:
				// For example, a name typed at t=0 is given up at the first check at or after t=3
				// s, so up to about 6 s can pass before the timeout.
				if(service.pendingSearch && System.currentTimeMillis()-service.lastSearchTime>=3000) {
					service.pendingSearch = false;
					service.lastSearchTime = 0;
					service.resetState(true, "没有找到联系人");
					service.finishCurrent();
				}
				sendEmptyMessageDelayed(MSG_STOP_SEARCH, 3000);
				break;
			case MSG_SEND_SPEECH:
				// speakText blocks this thread, so later texts, toasts and bubbles wait until it
				// returns.
				service.speakText((String) msg.obj);
				break;
			case MSG_PLAY_VOICE:
				// plays the voice bubble that postNodeMessage posted
				service.playVoiceBubble((AccessibilityNodeInfo) msg.obj);
				break;
			case MSG_SHOW_TOAST:
				Toast.makeText(service, (String) msg.obj, Toast.LENGTH_SHORT).show();
				// The toast text is spoken as well.
				service.speakLong((String) msg.obj);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Target of the wake-word recognizer, on the main looper. A wake word starts the HUD's
	 * command recognition while the HUD runs.
	 */
	static class ServiceMessageHandler extends Handler {
		private final AssistWXService service;

		ServiceMessageHandler(AssistWXService service) {
			super(Looper.getMainLooper());
			this.service = service;
		}

		@Override
		public void handleMessage(Message msg) {
			if(msg.what==RecognizerImpl.MSG_WAKEUP && HudManager.peekInstance()!=null && !service.paused) {
				HudManager.peekInstance().playDing();
				HudManager.peekInstance().resumeRecognition();
			}
		}
	}

	/**
	 * The voice reply. Holds WeChat's hold-to-talk button down until tapCenter or
	 * swipeToDirection lifts it (idle back to true), or sends it after 60 s.
	 */
	static class PressToSpeakRunnable implements Runnable {
		private final AssistWXService service;

		PressToSpeakRunnable(AssistWXService service) {
			this.service = service;
		}

		@Override
		public void run() {
			// gives the switch to voice input time to show the button
			service.sleepMillis(300);
			// Without the '按住 说话' button there is nothing to hold, so the flow is reset and idle
			// restored, and a later startListening can run again.
			AccessibilityNodeInfo button = service.findNodeByClassExact(service.getRootInActiveWindow(), "android.widget.Button", "按住 说话");
			if(button==null) {
				service.resetState(true, "没有找到按住说话按钮");
				service.finishCurrent();
				service.idle = true;
				return;
			}
			button.getBoundsInScreen(service.screenBounds);
			service.anchorRect = null;
			service.state = STATE_LIVE_VOICE_RECORDING;
			// The press ends one pixel right of the centre, where tapCenter's stroke goes on.
			Path pressPath = new Path();
			pressPath.moveTo(service.screenBounds.centerX(), service.screenBounds.centerY());
			pressPath.lineTo(service.screenBounds.centerX()+1, service.screenBounds.centerY());
			// willContinue true keeps the finger down after the 100 ms stroke, so the button stays
			// pressed until a continuing stroke lifts it.
			service.strokeDesc = new GestureDescription.StrokeDescription(pressPath, 0, 100, true);
			service.tapBuilder = new GestureDescription.Builder();
			service.tapBuilder.addStroke(service.strokeDesc);
			long start = System.currentTimeMillis();
			service.gestureStart = start;
			service.dispatchGesture(service.tapBuilder.build(), null, null);
			// Polls every 100 ms. After 60000 ms, the tapCenter call below sends the recording; if
			// the button was already released, idle is true and tapCenter does nothing.
			while(!service.idle && System.currentTimeMillis()-start<60000)
				service.sleepMillis(100);
			service.tapCenter();
		}
	}

	/**
	 * tapCenter's release: the voice message is sent.
	 */
	static class SendGestureCallback extends GestureResultCallback {
		private final AssistWXService service;

		SendGestureCallback(AssistWXService service) {
			this.service = service;
		}

		@Override
		public void onCompleted(GestureDescription gestureDescription) {
			service.gestureEnd = System.currentTimeMillis();
			service.finishCurrent();
		}
	}

	/**
	 * swipeToDirection's release: the voice message is cancelled.
	 */
	static class CancelGestureCallback extends GestureResultCallback {
		private final AssistWXService service;

		CancelGestureCallback(AssistWXService service) {
			this.service = service;
		}

		@Override
		public void onCompleted(GestureDescription gestureDescription) {
			service.gestureEnd = System.currentTimeMillis();
			service.postToast("取消发送");
			service.finishCurrent();
		}
	}

	/**
	 * swipeUp's callback.
	 */
	static class UnlockGestureCallback extends GestureResultCallback {
		private final AssistWXService service;

		UnlockGestureCallback(AssistWXService service) {
			this.service = service;
		}

		@Override
		public void onCompleted(GestureDescription gestureDescription) {
			service.lastActivityTime = System.currentTimeMillis();
		}
	}

	/**
	 * The contact guide. Speaks each contact and waits about 2 s after it. The voice key sets
	 * MODE_PAUSE, which opens the chat of the name just spoken. The key, or any other state or
	 * mode, stops the guide.
	 */
	static class ContactGuideRunnable implements Runnable {
		private final AssistWXService service;

		ContactGuideRunnable(AssistWXService service) {
			this.service = service;
		}

		@Override
		public void run() {
			// an earlier guide may have left MODE_WAIT_PRESS_TO_EXIT
			service.setMode(MODE_NORMAL);
			// Works on a copy, so sorting of contacts by the counters during the guide does not
			// disturb this walk.
			ArrayList<ContactInfo> list = new ArrayList<ContactInfo>(service.contacts);
			for(ContactInfo info:list) {
				if(service.state!=STATE_OPEN_CONTACT_NAME || service.mode!=MODE_NORMAL)
					return;
				service.speakText(info.name);
				// Twenty checks of 100 ms give about 2 s after each name for the voice key to
				// choose it.
				for(int i=0; i<20 && service.state==STATE_OPEN_CONTACT_NAME && service.mode==MODE_NORMAL; i++)
					service.sleepMillis(100);
				if(service.state==STATE_OPEN_CONTACT_NAME && service.mode==MODE_PAUSE) {
					service.openChat(info.name);
					return;
				}
			}
			// Reaching the end with nobody chosen announces that no contact was selected, then
			// finishes the flow.
			if(service.state==STATE_OPEN_CONTACT_NAME && service.mode==MODE_NORMAL) {
				service.resetState(true, "没有选择联系人");
				service.finishCurrent();
			}
		}
	}

	/**
	 * Screen on lifts a plain lock screen; a connected Bluetooth headset restores the auto state.
	 */
	static class ScreenReceiver extends BroadcastReceiver {
		private final AssistWXService service;

		ScreenReceiver(AssistWXService service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(Intent.ACTION_SCREEN_ON.equals(action))
				service.swipeUp();
			else if(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)
					&& intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED)==BluetoothProfile.STATE_CONNECTED)
				service.restoreAutoState();
		}
	}
}
