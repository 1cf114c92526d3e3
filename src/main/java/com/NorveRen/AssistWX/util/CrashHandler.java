package com.NorveRen.AssistWX.util;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes the time and stack trace of an uncaught exception to a file in dir, then hands the
 * exception on to the handler that was the default before this one.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final String dir;
    private final Thread.UncaughtExceptionHandler previousHandler;

    public CrashHandler(Context context, String dir) {
        this.dir = dir;
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        long now = System.currentTimeMillis();
        File folder = new File(dir);
        folder.mkdirs();
        try (PrintWriter writer = new PrintWriter(new FileWriter(new File(folder, "crash-" + now + ".log")))) {
            writer.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(now)));
            ex.printStackTrace(writer);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        }
    }
}
