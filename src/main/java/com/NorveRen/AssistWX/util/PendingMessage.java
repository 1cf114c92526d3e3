package com.NorveRen.AssistWX.util;

/**
 * A received message waiting to be read out. key is the contact key, from the sentence that
 * names it, and detail the place of a location message, null until its chat is read.
 */
public class PendingMessage {

    public String from;
    public String key;
    public int type;
    public String detail;
    public long time;
    public int repeatCount;

    public PendingMessage(String key, int type, String from) {
        this.key = key;
        this.type = type;
        this.from = from;
    }
}
