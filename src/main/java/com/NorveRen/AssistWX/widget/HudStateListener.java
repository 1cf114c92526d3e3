package com.NorveRen.AssistWX.widget;

/**
 * Hears the HUD expand or collapse, and where a drag left it.
 */
public interface HudStateListener {

    /**
     * HudView calls this after the row's visibility has been set.
     */
    void onStateChanged(HudState state);

    /** The window's new position at the end of a drag. */
    void onMoved(int x, int y);
}
