package com.NorveRen.AssistWX.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * The on/off switch of the settings screen: the platform's Switch.
 */
public class SwitchButton extends Switch {

    /**
     * This constructor lets layouts inflate it from XML.
     */
    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
