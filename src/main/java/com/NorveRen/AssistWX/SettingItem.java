package com.NorveRen.AssistWX;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A settings row: a title on the left and a value on the right, both from the layout's
 * leftText / rightText attributes.
 */
public class SettingItem extends LinearLayout {

    private final TextView rightText;

    public SettingItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.setting_item, this);
        rightText = findViewById(R.id.setting_item_right);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingItem);
        ((TextView) findViewById(R.id.setting_item_left)).setText(a.getString(R.styleable.SettingItem_leftText));
        rightText.setText(a.getString(R.styleable.SettingItem_rightText));
        a.recycle();
    }

    public void setRightText(String text) {
        rightText.setText(text);
    }

    public TextView getRightTextView() {
        return rightText;
    }
}
