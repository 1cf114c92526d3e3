/*
 * Base activity that requests a fixed set of runtime permissions and checks a licence key against
 * the device key. While no refusal has been recorded, onResume asks for whichever listed
 * permissions are still missing, and onRequestPermissionsResult records a refusal. checkKeyValid
 * looks for a matching key in three places: the caller's key, a key saved in shared preferences,
 * and a key file in an AssistWX folder on external storage; saveKey writes the key to the last
 * two. openAssistSetting either starts auto mode on the running AssistWXService or opens
 * QuickHUDSetting with ROM-specific instructions. showPermissionDialog wires the two nested
 * listeners into a dialog.
 */
package com.NorveRen.AssistWX;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.NorveRen.AssistWX.util.Base64Decoder;
import com.NorveRen.AssistWX.util.CryptoUtil;
import com.NorveRen.AssistWX.util.DeviceRomUtil;
import com.NorveRen.AssistWX.util.DialogStyle;
import com.NorveRen.AssistWX.util.QuickAlertDialogue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.List;

/**
 * 检测运行权限以及秘钥
 */

public class CheckPermissionsActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Reassigned to the default shared preferences at the start of each method that uses it, so no
     * method depends on another having set it.
     */
    private SharedPreferences prefs;
    /**
     * Requested together in onResume; only the entries not yet granted are put into each request.
     */
    protected String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.WAKE_LOCK, Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS, Manifest.permission.DISABLE_KEYGUARD,
            Manifest.permission.REORDER_TASKS, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
            Manifest.permission.VIBRATE, Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS};
    /**
     * Starts true and turns false once any result for request code 0 has a refusal; nothing in
     * this class sets it back to true, so after one refusal onResume stops asking.
     */
    private boolean permissionGranted = true;

    /**
     * Shows the system request only when at least one permission is missing, using request code 0,
     * which onRequestPermissionsResult checks.
     */
    private void requestPermissions(String... permissions) {
        List<String> deniedPermissions = findDeniedPermissions(permissions);
        if (deniedPermissions != null && deniedPermissions.size() > 0) {
            ActivityCompat.requestPermissions(this, deniedPermissions
                    .toArray(new String[deniedPermissions.size()]), 0);
        }
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat
                .checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Returns the permissions not granted, in input order; the list is empty when all are granted.
     */
    private List<String> findDeniedPermissions(String[] permissions) {
        List<String> denied = new ArrayList<>();
        for (String value : permissions) {
            if (ContextCompat
                    .checkSelfPermission(this, value) != PackageManager.PERMISSION_GRANTED) {
                denied.add(value);
            }
        }
        return denied;
    }

    /**
     * 检测Key是否有效
     */
    public boolean checkKeyValid(String currentDeviceKey) {
        // Returns true at the first source whose key matches the device key: the argument compared
        // directly, then the saved prefs key decrypted with the embedded public key, then the key
        // file. For example, with an empty argument and no saved key, the result depends only on
        // the file, which needs read permission and an existing AssistWX folder.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String deviceKey = Base64Decoder.getDeviceKey(getApplicationContext());
        // The argument is compared as plain text, without decryption, and an empty or null
        // argument skips this step.
        if (!TextUtils.isEmpty(currentDeviceKey) && deviceKey.equals(currentDeviceKey)) return true;
        // A saved value is Base64 text whose decoded bytes decrypt, with the public key below, to
        // the device key.
        String key = prefs.getString("key", null);
        if (key != null) {
            try {
                String realKey = new String(CryptoUtil.decrypt(Base64Decoder.decode(key),
                        CryptoUtil.loadPublicKey("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQChrR1rPEgnTuaZ/MroJnLPbPtX\r7tG8+77Atv1SGj09GgQzgKNNyi4wvRA6YRZl8aQ9+kz4EElHlxl+YRPGgZqvM2Cf\r8jvE4RkfK7XmKLEa1/zdrxE5eeuCiHaJ9MUWP+ta7f5o3ibuRG9fenc6Qb4W1eYy\rFJJTXok7hDbBI638hwIDAQAB\r")));
                // A saved key that decrypts but does not match falls through to the file check
                // instead of returning false.
                if (realKey.equals(deviceKey)) return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } catch (NoSuchProviderException e) {
                e.printStackTrace();
                return false;
            }
        }
        // This local hides the field of the same name; the field is neither read nor changed here.
        boolean permissionGranted = hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (!permissionGranted) return false;
        else {
            File fileDirAssist = new File(Environment.getExternalStorageDirectory(), "AssistWX");
            // A missing folder or a missing key file both give false without further checks.
            if (!fileDirAssist.exists()) return false;
            File keyFile = new File(fileDirAssist, "key");
            if (keyFile.exists()) {
                FileInputStream fis;
                try {
                    fis = new FileInputStream(keyFile);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return false;
                }
                int available;
                try {
                    available = fis.available();
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
                // The buffer is sized from available(), and a single read is used to fill it.
                byte[] buffer = new byte[available];
                try {
                    fis.read(buffer);
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
                // 读取秘钥文件内容
                key = new String(buffer);
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String realKey = null;
                try {
                    realKey = new String(CryptoUtil.decrypt(Base64Decoder.decode(key),
                            CryptoUtil.loadPublicKey("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQChrR1rPEgnTuaZ/MroJnLPbPtX\r7tG8+77Atv1SGj09GgQzgKNNyi4wvRA6YRZl8aQ9+kz4EElHlxl+YRPGgZqvM2Cf\r8jvE4RkfK7XmKLEa1/zdrxE5eeuCiHaJ9MUWP+ta7f5o3ibuRG9fenc6Qb4W1eYy\rFJJTXok7hDbBI638hwIDAQAB\r")));
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                } catch (NoSuchProviderException e) {
                    e.printStackTrace();
                    return false;
                }
                // On a match the file's key is copied into prefs, so the next call succeeds at the
                // prefs step without reading the file.
                if (realKey.equals(deviceKey)) {
                    prefs.edit().putString("key", key).apply();
                    return true;
                } else return false;
            } else return false;
        }
    }

    /**
     * 提示用户给打开权限
     */
    protected void showPermissionDialog(int permission) {
        // A permission of 0 gives the overlay message and 1 the accessibility message; any other
        // value leaves the message empty.
        String content = "";
        if (permission == 0) content = "悬浮窗权限是微言微语运行的必要权限, 软件需要此权限以悬浮窗界面形式为您提供服务";
        else if (permission == 1) content = "无障碍辅助权限是微言微语运行的必要权限, 软件需要此权限为您提供微信播报相关服务";
        // The positive button opens the settings page of whichever permission is still missing,
        // and the negative button finishes this activity.
        new QuickAlertDialogue.Builder(this)
                .setStyle(DialogStyle.DIALOGUE)
                .setCancelable(false)
                .setTitle("温馨提示")
                .setMessage(content)
                .setPositiveText("重新设置")
                .setPositiveColor(getResources().getColor(R.color.aw_light))
                .setPositiveTypeface(Typeface.DEFAULT_BOLD)
                .setOnPositiveClickListener(new PermissionOpenListener(this))
                .setNegativeText("退出")
                .setNegativeColor(getResources().getColor(R.color.orange))
                .setOnNegativeClickListener(new PermissionExitListener(this))
                .setParentView(this.getWindow().getDecorView())
                .build()
                .show();
    }

    /**
     * 将秘钥保存至共享参数和SD卡
     */
    public void saveKey(String value) {
        // The prefs copy is written unconditionally; the file copy is attempted only with write
        // permission and is skipped silently without it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // 存共享参数
        prefs.edit().putString("key", value).apply();
        if (hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            File fileDirAssist = new File(Environment.getExternalStorageDirectory(), "AssistWX");
            // mkdir creates only the last folder and its result is not checked; if it fails, the
            // error surfaces as an exception when the stream is opened below.
            if (!fileDirAssist.exists()) fileDirAssist.mkdir();
            File keyFile = new File(fileDirAssist, "key");
            if (!keyFile.exists()) {
                try {
                    // A failure here shows a toast, but the write below is still attempted.
                    keyFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "没有SD卡读写权限", Toast.LENGTH_LONG).show();
                }
            }
            try {
                // Overwrites the whole file with the key as UTF-8 text, which is the text
                // checkKeyValid later reads back; any failure only shows a toast, and the prefs
                // copy stays in place.
                FileOutputStream fos = new FileOutputStream(keyFile);
                OutputStreamWriter output = new OutputStreamWriter(fos, "utf-8");
                output.write(value);
                output.flush();
                output.close();
                fos.close();
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "没有SD卡读写权限", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * 打开智能辅助设置界面
     */
    public void openAssistSetting() {

        // Creates the AssistWX folder if it is missing, before choosing between starting auto mode
        // and showing setup instructions.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        File fileDirAssist = new File(Environment.getExternalStorageDirectory(), "AssistWX");
        if (!fileDirAssist.exists()) fileDirAssist.mkdir();

        // With a service instance present, the first-run flag is cleared and auto mode is started;
        // otherwise the flag stays set, so isFirstRun keeps returning true.
        if (AssistWXService.getInstance() != null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (prefs.getBoolean("first", true)) {
                prefs.edit().putBoolean("first", false).apply();
            }
            AssistWXService.getInstance().startAutoMode();
        } else {
            Intent intent = new Intent(this, QuickHUDSetting.class);
            // The extra text ends with a tag that differs per ROM: one for MIUI, one for OPPO and
            // one for all others.
            if (DeviceRomUtil.isMiui())
                intent.putExtra("setting", "设置智能辅助权限:可前往\"设置>更多设置>无障碍>更多已下载的服务>微言微语\"开启:assist_setting_miui");
            else if (DeviceRomUtil.isOppo())
                intent.putExtra("setting", "设置智能辅助权限:可前往\"设置>其他设置>无障碍>微言微语\"开启:assist_setting_oppo");
            else
                intent.putExtra("setting", "设置智能辅助权限:可前往\"设置>智能辅助>无障碍>微言微语\"开启:assist_setting");
            startActivity(intent);

        }
    }

    /**
     * Defaults to true when the flag was never saved; it turns false only after openAssistSetting
     * has found a service instance.
     */
    public boolean isFirstRun() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getBoolean("first", true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity directly and consumes the key, so super never sees it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 0, the one used by requestPermissions, is handled; a single refusal
        // marks the whole set as refused, and grants never set the flag back.
        if (requestCode == 0) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) permissionGranted = false;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asks again on each resume until a refusal is recorded, so coming back from the settings
        // screen prompts for anything still missing.
        if (permissionGranted)
            requestPermissions(this.permissions);
    }

    /**
     * "重新设置": opens the settings page of the permission that is missing.
     */
    static class PermissionOpenListener implements View.OnClickListener {

        private final CheckPermissionsActivity activity;

        PermissionOpenListener(CheckPermissionsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            Intent intent;
            // Overlay first: MainActivity asks for it before the accessibility service
            if (!Settings.canDrawOverlays(activity))
                intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + activity.getPackageName()));
            else
                intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            activity.startActivity(intent);
        }
    }

    /**
     * "退出": closes the activity.
     */
    static class PermissionExitListener implements View.OnClickListener {

        private final CheckPermissionsActivity activity;

        PermissionExitListener(CheckPermissionsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.finish();
        }
    }
}
