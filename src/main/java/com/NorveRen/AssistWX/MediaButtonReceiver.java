/*
 * Reacts to media-button broadcasts by reading the KeyEvent extra and logging its key code. Only
 * the call and headset-hook keys lead to an action, and every other key is ignored.
 */
package com.NorveRen.AssistWX;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

/**
 * 媒体按键的接收器
 */
public class MediaButtonReceiver extends BroadcastReceiver {

    private static String TAG = "QuickHUDService";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // The extra is read before the action is checked, but it is used only for media-button
        // intents.
        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            int keyCode = keyEvent.getKeyCode();
            Log.i(TAG, "Keycode : " + keyCode);
            switch (keyCode) {
                case KeyEvent.KEYCODE_CALL:
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    // Acts only when HudManager.peekInstance() reports isBleConnected and naviMode
                    // is 0; it then switches to mode 2 and opens RecogActivity.
                    if (HudManager.peekInstance().isBleConnected() && HudManager.peekInstance().naviMode == 0) {
                        HudManager.peekInstance().setMode(2);
                        Intent recogIntent = new Intent(context, RecogActivity.class);
                        // NEW_TASK is required because a receiver's context is not an activity,
                        // and starting an activity from a non-activity context needs it.
                        recogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(recogIntent);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
