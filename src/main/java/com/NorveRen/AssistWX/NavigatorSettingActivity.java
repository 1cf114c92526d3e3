/*
 * Screen for navigation preferences. onCreate loads each switch from default shared preferences
 * and then attaches a listener, and the listeners write back immediately, so nothing is saved on
 * exit. While the highspeed switch is on, it locks the fee and no-highway switches off;
 * SavedSwitchListener skips saving while a switch is disabled, so their stored values survive and
 * return when highspeed is turned off. Night mode is not stored here: it arrives as the mode extra
 * and is reported only through the result code set on Back. The plate row opens
 * CarNoSettingActivity with request code 0 and refreshes its text on RESULT_OK.
 */
package com.NorveRen.AssistWX;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;

import com.NorveRen.AssistWX.widget.SwitchButton;

/**
 * NavigatorSettingActivity
 *
 *         导航设置
 */
public class NavigatorSettingActivity extends Activity {

    /**
     * 夜间模式开关
     */
    SwitchButton modeButton;
    /**
     * 避免收费按钮
     */
    SwitchButton avoidFeeButton;
    /**
     * 避开高速按钮
     */
    SwitchButton avoidHighspeedButton;
    /**
     * 重新计算路线按钮
     */
    SwitchButton reCongestButton;
    /**
     * 避开拥堵路段按钮
     */
    SwitchButton avoidCongestButton;
    /**
     * 高速优先按钮
     */
    SwitchButton highspeedButton;
    /**
     * 车牌号设置项
     */
    SettingItem carNoItem;

    /**
     * 导航模式（true为夜间模式，false为日间模式）
     */
    boolean nightMode;
    /**
     * 进入设置时的导航模式（true为夜间模式，false为日间模式）
     */
    boolean initialNightMode;
    /**
     * 返回结果代码
     */
    int resultCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cancelled by default, so leaving without a net night-mode change reports no change.
        resultCode = RESULT_CANCELED;

        // Defaults to day mode when the caller passes no mode extra.
        nightMode = getIntent().getBooleanExtra("mode", false);
        initialNightMode = nightMode;

        Log.i("QuickHUDService", "Setting Night : " + nightMode);

        setContentView(R.layout.activity_setting);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        // 车牌号设置项
        carNoItem = findViewById(R.id.car_no_item);
        // Without a saved plate the row's right text is left unchanged.
        String carNo = sp.getString("car_no", null);
        if (carNo != null) carNoItem.setRightText(carNo);
        // Only the right text view opens the editor, not the whole row.
        carNoItem.getRightTextView().setOnClickListener(new CarNoClickListener(this));

        // 避免路线类型按钮
        avoidFeeButton = findViewById(R.id.avoid_fee_button);
        avoidHighspeedButton = findViewById(R.id.avoid_highspeed_button);
        reCongestButton = findViewById(R.id.re_congest_button);
        avoidCongestButton = findViewById(R.id.avoid_congest_button);
        // Each switch is checked from prefs before its listener is attached, so loading the screen
        // writes nothing back; congest defaults to true and all other switches here default to
        // false.
        avoidCongestButton.setChecked(sp.getBoolean("congest", true));
        avoidCongestButton.setOnCheckedChangeListener(new CongestSwitchListener(this, sp));
        highspeedButton = findViewById(R.id.highspeed_button);
        highspeedButton.setChecked(sp.getBoolean("highspeed", false));
        highspeedButton.setOnCheckedChangeListener(new HighSpeedSwitchListener(this, sp));
        // With highspeed on, the avoid switches show off and disabled, while their stored fee and
        // noths values are left as they were.
        if (sp.getBoolean("highspeed", false)) {
            avoidFeeButton.setChecked(false);
            avoidFeeButton.setEnabled(false);
            avoidHighspeedButton.setChecked(false);
            avoidHighspeedButton.setEnabled(false);
        } else {
            avoidFeeButton.setChecked(sp.getBoolean("fee", false));
            avoidFeeButton.setEnabled(true);
            avoidHighspeedButton.setChecked(sp.getBoolean("noths", false));
            avoidHighspeedButton.setEnabled(true);
        }
        // Attached after the lock above, so those setChecked(false) calls do not write false into
        // prefs.
        avoidFeeButton.setOnCheckedChangeListener(new FeeSwitchListener(this, sp));
        avoidHighspeedButton.setOnCheckedChangeListener(new NoThsSwitchListener(this, sp));
        reCongestButton.setChecked(sp.getBoolean("reconstruct", false));
        reCongestButton.setOnCheckedChangeListener(new ReconstructSwitchListener(this, sp));
        modeButton = findViewById(R.id.mode_button);
        // Set before the listener is attached, so the result code stays RESULT_CANCELED until the
        // user toggles the switch.
        modeButton.setChecked(nightMode);
        modeButton.setOnCheckedChangeListener(new NightSwitchListener(this));

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.i("QuickHUDService", "Setting Result : " + resultCode);
            // The result is set before finish, so the caller sees RESULT_OK only when night mode
            // differs from the mode at entry.
            setResult(resultCode);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("MainActivity", "Enter::-->onActivityResult-->" + requestCode + "     " + resultCode);
        // Request code 0 is the plate editor; the resultCode parameter is the editor's result and
        // hides the field. On RESULT_OK the plate is reread from prefs because the editor returns
        // an empty intent.
        if (requestCode == 0) {
            switch (resultCode) {
                case RESULT_OK:
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    String carNo = prefs.getString("car_no", null);
                    if (carNo != null) carNoItem.setRightText(carNo);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Opens the plate editor with the saved plate.
     */
    static class CarNoClickListener implements View.OnClickListener {

        private final NavigatorSettingActivity activity;

        CarNoClickListener(NavigatorSettingActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, CarNoSettingActivity.class);
            // The shown plate is the saved one; with none the editor starts empty
            intent.putExtra("SETTINGCARNO", PreferenceManager.getDefaultSharedPreferences(activity).getString("car_no", null));
            activity.startActivityForResult(intent, 0);
        }
    }

    /**
     * Saves its switch under its key; not while the switch is locked by highspeed.
     */
    static class SavedSwitchListener implements CompoundButton.OnCheckedChangeListener {

        private final SharedPreferences prefs;
        private final String key;

        SavedSwitchListener(SharedPreferences prefs, String key) {
            this.prefs = prefs;
            this.key = key;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // For example, turning highspeed on disables fee before unchecking it, so a stored
            // fee=true stays stored while the switch shows off.
            if (buttonView.isEnabled()) prefs.edit().putBoolean(key, isChecked).apply();
        }
    }

    /** Saves "congest". */
    static class CongestSwitchListener extends SavedSwitchListener {
        CongestSwitchListener(NavigatorSettingActivity activity, SharedPreferences prefs) {
            super(prefs, "congest");
        }
    }

    /** Saves "fee". */
    static class FeeSwitchListener extends SavedSwitchListener {
        FeeSwitchListener(NavigatorSettingActivity activity, SharedPreferences prefs) {
            super(prefs, "fee");
        }
    }

    /** Saves "noths". */
    static class NoThsSwitchListener extends SavedSwitchListener {
        NoThsSwitchListener(NavigatorSettingActivity activity, SharedPreferences prefs) {
            super(prefs, "noths");
        }
    }

    /** Saves "reconstruct". */
    static class ReconstructSwitchListener extends SavedSwitchListener {
        ReconstructSwitchListener(NavigatorSettingActivity activity, SharedPreferences prefs) {
            super(prefs, "reconstruct");
        }
    }

    /**
     * Saves "highspeed" and locks or unlocks the avoid switches as onCreate does.
     */
    static class HighSpeedSwitchListener implements CompoundButton.OnCheckedChangeListener {

        private final NavigatorSettingActivity activity;
        private final SharedPreferences prefs;

        HighSpeedSwitchListener(NavigatorSettingActivity activity, SharedPreferences prefs) {
            this.activity = activity;
            this.prefs = prefs;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Saved first, so the restore branch below reads fee and noths values that the lock
            // never touched.
            prefs.edit().putBoolean("highspeed", isChecked).apply();
            // Locked before unchecking, so the avoid listeners keep the saved values
            if (isChecked) {
                activity.avoidFeeButton.setEnabled(false);
                activity.avoidFeeButton.setChecked(false);
                activity.avoidHighspeedButton.setEnabled(false);
                activity.avoidHighspeedButton.setChecked(false);
            } else {
                // Re-enabled before setChecked, so if the restored value differs from the shown
                // one, the fee listener writes that same stored value back and prefs do not
                // change.
                activity.avoidFeeButton.setEnabled(true);
                activity.avoidFeeButton.setChecked(prefs.getBoolean("fee", false));
                activity.avoidHighspeedButton.setEnabled(true);
                activity.avoidHighspeedButton.setChecked(prefs.getBoolean("noths", false));
            }
        }
    }

    /**
     * Night mode; the result is RESULT_OK only when it differs from the mode at entry.
     */
    static class NightSwitchListener implements CompoundButton.OnCheckedChangeListener {

        private final NavigatorSettingActivity activity;

        NightSwitchListener(NavigatorSettingActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            activity.nightMode = isChecked;
            // For example, entering in night mode (initial true) and turning it off gives
            // RESULT_OK; turning it back on returns the result to RESULT_CANCELED.
            activity.resultCode = activity.nightMode != activity.initialNightMode ? RESULT_OK : RESULT_CANCELED;
        }
    }
}
