package com.NorveRen.AssistWX;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.NorveRen.AssistWX.util.Base64Decoder;

/**
 * 授权界面
 *
 * Shows the device key and takes the licence key for it.
 */
public class QuickHUDLicense extends CheckPermissionsActivity {

    /** 授权码编辑框 */
    private EditText keyEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quick_hud_license);
        ((TextView) findViewById(R.id.license_device_key)).setText(Base64Decoder.getDeviceKey(getApplicationContext()));
        keyEdit = (EditText) findViewById(R.id.license_key_edit);
        findViewById(R.id.license_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = keyEdit.getText().toString();
                if (value.isEmpty()) {
                    Toast.makeText(getApplicationContext(), "请输入授权码", Toast.LENGTH_LONG).show();
                    return;
                }
                saveKey(value);
                // Only the saved key is checked; the device key itself is never passed
                if (checkKeyValid("")) {
                    HudManager.peekInstance().setLicensed(true);
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), "授权码无效", Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
