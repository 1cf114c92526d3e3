package com.NorveRen.AssistWX.util;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.NorveRen.AssistWX.R;

/**
 * An alert dialog with a title, a message and two buttons. A click runs that button's listener
 * and closes the dialog.
 */
public class QuickAlertDialogue extends Dialog {

    private QuickAlertDialogue(Builder builder) {
        super(builder.activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialogue);
        setCancelable(builder.cancelable);
        ((TextView) findViewById(R.id.dialogue_title)).setText(builder.title);
        ((TextView) findViewById(R.id.dialogue_message)).setText(builder.message);
        setUpButton(R.id.dialogue_positive, builder.positiveText, builder.positiveColor,
                builder.positiveTypeface, builder.positiveListener);
        setUpButton(R.id.dialogue_negative, builder.negativeText, builder.negativeColor,
                null, builder.negativeListener);
    }

    private void setUpButton(int id, String text, int color, Typeface typeface, View.OnClickListener listener) {
        Button button = findViewById(id);
        button.setText(text);
        button.setTextColor(color);
        if (typeface != null) {
            button.setTypeface(typeface);
        }
        button.setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.onClick(v);
            }
        });
    }

    public static class Builder {

        private final Activity activity;
        private boolean cancelable = true;
        private String title;
        private String message;
        private String positiveText;
        private int positiveColor = Color.BLACK;
        private Typeface positiveTypeface;
        private View.OnClickListener positiveListener;
        private String negativeText;
        private int negativeColor = Color.BLACK;
        private View.OnClickListener negativeListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /** DIALOGUE is the only style. */
        public Builder setStyle(DialogStyle style) {
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveText(String text) {
            positiveText = text;
            return this;
        }

        public Builder setPositiveColor(int color) {
            positiveColor = color;
            return this;
        }

        public Builder setPositiveTypeface(Typeface typeface) {
            positiveTypeface = typeface;
            return this;
        }

        public Builder setOnPositiveClickListener(View.OnClickListener listener) {
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeText(String text) {
            negativeText = text;
            return this;
        }

        public Builder setNegativeColor(int color) {
            negativeColor = color;
            return this;
        }

        public Builder setOnNegativeClickListener(View.OnClickListener listener) {
            negativeListener = listener;
            return this;
        }

        /** The dialog belongs to the builder's activity, whose view this is. */
        public Builder setParentView(View view) {
            return this;
        }

        public QuickAlertDialogue build() {
            return new QuickAlertDialogue(this);
        }
    }
}
