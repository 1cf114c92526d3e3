/*
 * Shows a floating overlay window that is either one round button or the whole row of controls,
 * and lets the user drag it across the screen. The constructor prepares the window's layout
 * params, and onFinishInflate() finds the child views and wires them up. Each control forwards its
 * click to the event listener, and the round button's touches go to drag(). drag() either moves
 * the window through moveTo() or turns the touch into a click, which expands or collapses the row.
 * show() and remove() track whether the window is attached, so moveTo() pushes a relayout only
 * while it is. The set...On methods change only the text and background of their control.
 */
package com.NorveRen.AssistWX.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.NorveRen.AssistWX.R;

/**
 * The floating HUD, a window over other apps. Collapsed it is one round button; a tap expands it
 * to a row of controls, each showing its state by word and colour. Dragging the round button moves
 * the window.
 */
public class HudView extends LinearLayout {

    /**
     * Window service from the constructor's context; it attaches, detaches and relays out this
     * view as its own overlay window.
     */
    private final WindowManager windowManager;
    /**
     * Shared by show(), moveTo() and drag(). The top-left gravity makes x and y plain screen
     * offsets, so drag offsets can be added to them directly.
     */
    private final WindowManager.LayoutParams params;
    private HudEventListener eventListener;
    private HudStateListener stateListener;
    /**
     * True between show() and remove(). It keeps addView and removeView from running twice, and it
     * lets moveTo() store a position before the window exists.
     */
    private boolean shown;

    /**
     * Looked up in onFinishInflate() and null until then, so the state setters need an inflated
     * view.
     */
    private TextView toggle;
    private View row;
    private TextView speaker;
    private TextView map;
    private TextView power;
    private TextView auto;

    // drag state
    private float downX;
    private float downY;
    /**
     * The window position at ACTION_DOWN. Each move sets start plus the finger's total offset
     * rather than adding up small steps, so rounding does not build up.
     */
    private int startX;
    private int startY;
    /**
     * Set once the finger leaves the slop and kept until the next ACTION_DOWN, so a drag that ends
     * back near its start is still not a tap.
     */
    private boolean dragged;

    public HudView(Context context, AttributeSet attrs) {
        super(context, attrs);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // A wrap-content overlay that never takes key focus, so key input stays with the app
        // beneath. The translucent format lets the rounded backgrounds show through.
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        toggle = findViewById(R.id.hud_toggle);
        row = findViewById(R.id.hud_row);
        speaker = findViewById(R.id.hud_speaker);
        map = findViewById(R.id.hud_map);
        power = findViewById(R.id.hud_power);
        auto = findViewById(R.id.hud_auto);
        // A visible row collapses through collapse(). Otherwise the row is shown and EXPANDED is
        // reported. Touch taps reach this listener only through performClick() in drag().
        toggle.setOnClickListener(v -> {
            if (row.getVisibility() == VISIBLE) {
                collapse();
            } else {
                row.setVisibility(VISIBLE);
                if (stateListener != null) {
                    stateListener.onStateChanged(HudState.EXPANDED);
                }
            }
        });
        // drag() returns true for every event, so the button's own touch handling never sees these
        // touches.
        toggle.setOnTouchListener((v, event) -> drag(event));
        // The boolean results of onSpeakerClick() and onPowerClick() are dropped here. The shown
        // state changes only when the owner calls the matching setter.
        speaker.setOnClickListener(v -> {
            if (eventListener != null) eventListener.onSpeakerClick();
        });
        map.setOnClickListener(v -> {
            if (eventListener != null) eventListener.onMapClick();
        });
        power.setOnClickListener(v -> {
            if (eventListener != null) eventListener.onPowerClick();
        });
        auto.setOnClickListener(v -> {
            if (eventListener != null) eventListener.onAutoStartClick();
        });
        // Exit keeps no field and has no state setter; it is looked up only to attach its click.
        findViewById(R.id.hud_exit).setOnClickListener(v -> {
            if (eventListener != null) eventListener.onExitClick();
        });
    }

    /** A move past the touch slop drags the window; a touch that stays put is a tap. */
    private boolean drag(MotionEvent event) {
        // Raw coordinates are measured on the screen, so they stay steady while the window moves
        // under the finger.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                startX = params.x;
                startY = params.y;
                dragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Example: down at raw (100, 200) with the window at (10, 20), and the finger now
                // at (130, 205). That gives dx 30 and dy 5. With a slop of 16, dx is past it, so
                // the window goes to (40, 25).
                int dx = (int) (event.getRawX() - downX);
                int dy = (int) (event.getRawY() - downY);
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (dragged || Math.abs(dx) > slop || Math.abs(dy) > slop) {
                    dragged = true;
                    moveTo(startX + dx, startY + dy);
                }
                break;
            case MotionEvent.ACTION_UP:
                // The final position is reported once, at the end of a drag, and not on every
                // move.
                if (!dragged) {
                    toggle.performClick();
                } else if (stateListener != null) {
                    stateListener.onMoved(params.x, params.y);
                }
                break;
        }
        // Consuming ACTION_DOWN as well keeps the MOVE and UP events of the gesture coming to this
        // listener.
        return true;
    }

    /** Shows the HUD. */
    public void show() {
        if (!shown) {
            windowManager.addView(this, params);
            shown = true;
        }
    }

    /** Whether the HUD shows. */
    public boolean isShowing() {
        return shown;
    }

    /** Removes the HUD. */
    public void remove() {
        if (shown) {
            windowManager.removeView(this);
            shown = false;
        }
    }

    /** Moves the HUD. */
    public void moveTo(int x, int y) {
        // The position is kept while hidden, so the next show() opens the window there.
        params.x = x;
        params.y = y;
        if (shown) {
            windowManager.updateViewLayout(this, params);
        }
    }

    /** Collapses the HUD to its round button. */
    public void collapse() {
        // GONE takes the row out of layout, so the wrap-content window shrinks to the round
        // button. COLLAPSED is reported even if the row was already hidden.
        row.setVisibility(GONE);
        if (stateListener != null) {
            stateListener.onStateChanged(HudState.COLLAPSED);
        }
    }

    /** Speaker on/off. */
    public void setSpeakerOn(boolean on) {
        showState(speaker, on, "声音开", "声音关");
    }

    /** Map on/off. */
    public void setMapOn(boolean on) {
        showState(map, on, "地图开", "地图关");
    }

    /** Auto start on/off. */
    public void setAutoStartOn(boolean on) {
        showState(auto, on, "自启开", "自启关");
    }

    /** Running on/off. */
    public void setRunning(boolean on) {
        showState(power, on, "运行", "停止");
    }

    /** Recognition on/off, shown on the round button. */
    public void setListening(boolean on) {
        // The round button shows listening with its own drawable, apart from the row's on/off
        // backgrounds.
        toggle.setText(on ? "聆听" : "助手");
        toggle.setBackgroundResource(on ? R.drawable.hud_toggle_listen : R.drawable.hud_toggle);
    }

    /** Sets the listener of the controls; null detaches it. */
    public void setEventListener(HudEventListener listener) {
        eventListener = listener;
    }

    /** Sets the listener of expand, collapse and drag; null detaches it. */
    public void setStateListener(HudStateListener listener) {
        stateListener = listener;
    }

    /**
     * Used by all four row setters: one of two words and one of two backgrounds for each state.
     */
    private static void showState(TextView control, boolean on, String onWord, String offWord) {
        control.setText(on ? onWord : offWord);
        control.setBackgroundResource(on ? R.drawable.hud_on : R.drawable.hud_off);
    }
}
