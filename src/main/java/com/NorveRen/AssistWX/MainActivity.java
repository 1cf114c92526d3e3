package com.NorveRen.AssistWX;

import android.os.Bundle;
import android.provider.Settings;

/**
 * 启动界面
 *
 * Asks for the missing permissions, then opens the assist setting (the HUD or the guide).
 */
public class MainActivity extends CheckPermissionsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The overlay comes first; the accessibility service is asked for only after the first run
        if (!Settings.canDrawOverlays(this)) showPermissionDialog(0);
        else if (!AssistWXService.isServiceEnabled(this) && !isFirstRun()) showPermissionDialog(1);
        else openAssistSetting();
    }
}
