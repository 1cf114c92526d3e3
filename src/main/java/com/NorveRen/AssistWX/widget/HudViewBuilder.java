/*
 * Inflates the HUD layout with no parent view and returns the HudView, unattached, ready for
 * show() to add it as its own window.
 */
package com.NorveRen.AssistWX.widget;

import android.content.Context;
import android.view.LayoutInflater;

import com.NorveRen.AssistWX.R;

/**
 * Builds the HUD from its layout.
 */
public class HudViewBuilder {

    private final Context context;

    public HudViewBuilder(Context context) {
        this.context = context;
    }

    public HudView build() {
        return (HudView) LayoutInflater.from(context).inflate(R.layout.hud_view, null);
    }
}
