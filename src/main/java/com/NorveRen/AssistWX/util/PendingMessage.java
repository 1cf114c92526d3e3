package com.NorveRen.AssistWX.util;

/**
 * A received message waiting to be read out. text is the contact key, from the sentence that
 * names it, and detail the place of a location message, null until its chat is read.
 */
public class PendingMessage {

    public String from;
    public String text;
    public int type;
    public String detail;
    public long time;
    public int repeatCount;

    public PendingMessage(String text, int type, String from) {
        this.text = text;
        this.type = type;
        this.from = from;
    }
}
