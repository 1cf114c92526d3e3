package com.NorveRen.AssistWX;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 设置引导
 *
 * The "setting" extra is "title:description:image"; the button opens the system page.
 */
public class QuickHUDSetting extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quick_hud_setting);
        final String[] setting = getIntent().getStringExtra("setting").split(":");
        ((TextView) findViewById(R.id.setting_title)).setText(setting[0]);
        ((TextView) findViewById(R.id.setting_description)).setText(setting[1]);
        // The image is named by the third part
        ((ImageView) findViewById(R.id.setting_image)).setImageResource(
                getResources().getIdentifier(setting[2], "drawable", getPackageName()));
        findViewById(R.id.setting_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (setting[2].equals("position"))
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                else
                    startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
            }
        });
    }
}
