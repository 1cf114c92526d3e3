package com.NorveRen.AssistWX.widget;

/**
 * Whether the floating HUD shows only its round button or the whole row of controls.
 */
public enum HudState {
    /**
     * The row is GONE, so the window shrinks to the button.
     */
    COLLAPSED,
    EXPANDED
}
