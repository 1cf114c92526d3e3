package com.NorveRen.AssistWX.widget;

/**
 * Hears the HUD expand or collapse, and where a drag left it.
 */
public interface HudStateListener {

    void a(HudState state);

    /** The window's new position at the end of a drag. */
    void a(int x, int y);
}
