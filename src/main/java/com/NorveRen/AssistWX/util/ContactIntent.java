package com.NorveRen.AssistWX.util;

import android.app.PendingIntent;

/**
 * A notification's intent for a contact, with the time it was recorded.
 */
public class ContactIntent {

    private final String key;
    private final PendingIntent intent;
    private final long time;

    public ContactIntent(String key, PendingIntent intent) {
        this.key = key;
        this.intent = intent;
        this.time = System.currentTimeMillis();
    }

    public String getKey() {
        return key;
    }

    public PendingIntent getIntent() {
        return intent;
    }

    public long getTime() {
        return time;
    }
}
