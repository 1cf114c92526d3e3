/*
 * Installs a CrashHandler as the default uncaught exception handler when the app starts, pointing
 * it at a NorveRen folder on external storage; it skips this when the current default handler is
 * already a CrashHandler.
 */
package com.NorveRen.AssistWX;

import android.app.Application;
import android.os.Environment;

import com.NorveRen.AssistWX.util.CrashHandler;

import java.io.File;

/**
 * QuickApplication
 *
 *         全局的应用程序类
 */
public class QuickApplication extends Application {

    /**
     * Stays null when a CrashHandler was already installed before this application's onCreate ran.
     */
    CrashHandler exceptionHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        // Crash files go under external storage in a "NorveRen" path, for example
        // "/sdcard/NorveRen".
        String dirName = Environment.getExternalStorageDirectory().getPath() + File.separatorChar;
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
            exceptionHandler = new CrashHandler(this, dirName+"NorveRen");
            Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
        }
    }
}
