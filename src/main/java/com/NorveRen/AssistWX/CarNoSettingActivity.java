/*
 * Edits a plate number. onCreate fills the edit box from the SETTINGCARNO extra. The Done handler
 * saves non-empty text to default shared preferences under car_no and finishes with RESULT_OK.
 * Back finishes with RESULT_CANCELED and saves nothing.
 */
package com.NorveRen.AssistWX;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

@SuppressLint("ResourceAsColor")
public class CarNoSettingActivity extends Activity {

    /** 车牌编辑框 */
    private EditText carNoEdit;
    /** 原始车牌 */
    private String carNo;

    /**
     * 后退按钮事件
     */
    public void OnClickBack(View view) {
        Intent data = new Intent();
        setResult(RESULT_CANCELED, data);
        finish();
    }

    /**
     * 完成按钮事件
     */
    public void OnClickDone(View view) {
        String carNo = carNoEdit.getText().toString();
        // Empty text leaves any earlier saved plate unchanged, yet the result is still RESULT_OK,
        // so the caller rereads whatever is stored.
        if (!carNo.isEmpty()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            prefs.edit().putString("car_no", carNo).apply();
        }
        Intent data = new Intent();
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.car_no_setting);

        carNo = getIntent().getStringExtra("SETTINGCARNO");
        carNoEdit = findViewById(R.id.setting_car_no_edit);
        carNoEdit.setText(carNo);
        carNoEdit.setTextColor(this.getResources().getColor(R.color.black));
        // Puts the cursor after the last character of the prefilled plate.
        carNoEdit.setSelection(carNoEdit.getText().toString().length());

    }
}
