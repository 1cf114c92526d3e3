/*
 * Service that enters the foreground with an empty Notification under ID 8888 as soon as it is
 * created, then asks to stop itself; onDestroy removes that notification.
 */
package com.NorveRen.AssistWX;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

/**
 * DummyService
 *
 *         空服务，启动为前台服务后立即停止自身
 */

public class DummyService extends Service {

    public static final String TAG = "DummyService";
    private static final int NOTIFICATION_ID = 8888;

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        super.onCreate();
        startForegroundNotification(this);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        stopForeground(true);
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void startForegroundNotification(final Service service) {
        Log.i(TAG,"startForeground");
        // The static helper lets any other service post the same empty notification under ID 8888.
        service.startForeground(NOTIFICATION_ID, new Notification());
    }

}
