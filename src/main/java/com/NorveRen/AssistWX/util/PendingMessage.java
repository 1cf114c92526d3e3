package com.NorveRen.AssistWX.util;

/**
 * A received message waiting to be read out. text is the contact key, the same as from.
 */
public class PendingMessage {

    public String from;
    public String text;
    public int type;
    public String detail;
    public long time;
    public int repeatCount;

    public PendingMessage(String from, int type, String detail) {
        this.from = from;
        this.text = from;
        this.type = type;
        this.detail = detail;
    }
}
