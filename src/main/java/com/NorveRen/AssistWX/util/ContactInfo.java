package com.NorveRen.AssistWX.util;

/**
 * A WeChat contact with its use counts. Sorting puts the most used contact first (calls plus
 * messages), then the most recent one.
 */
public class ContactInfo implements Comparable<ContactInfo> {

    public String name;
    public long callCount;
    public long messageCount;
    public long lastTime;

    public ContactInfo(String name, long callCount, long messageCount, long lastTime) {
        this.name = name;
        this.callCount = callCount;
        this.messageCount = messageCount;
        this.lastTime = lastTime;
    }

    @Override
    public int compareTo(ContactInfo other) {
        long uses = callCount + messageCount;
        long otherUses = other.callCount + other.messageCount;
        if (uses != otherUses) {
            return Long.compare(otherUses, uses);
        }
        return Long.compare(other.lastTime, lastTime);
    }
}
