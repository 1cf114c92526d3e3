/*
 * Checks the crash handler that the application installs in onCreate. A thread that dies of an
 * uncaught exception must leave one file under external storage in NorveRen, holding the exception
 * and its stack trace. The handler that was in place before must then receive the same exception
 * object.
 */
package com.NorveRen.AssistWX.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.NorveRen.AssistWX.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void crashIsWrittenToFileAndHandedOn() throws Exception {
        Application app = TestHost.prepare();
        // Saved and put back in the finally block, so later tests in the same process keep the
        // handler they expect.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] handed = new Throwable[1];
        // Stands in as the earlier handler and records what reaches it. assertSame then shows the
        // application's handler passed the very same exception on.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed[0] = e);
        try {
            app.onCreate(); // QuickApplication puts its handler over the one in place
            RuntimeException boom = new RuntimeException("boom");
            Thread thread = new Thread(() -> {
                throw boom;
            });
            thread.start();
            // Joining ensures the whole handler chain has run on the dying thread before anything
            // is asserted.
            thread.join();
            assertSame(boom, handed[0]);
            File[] files = new File(Environment.getExternalStorageDirectory(), "NorveRen").listFiles();
            assertEquals(1, files.length);
            String text = new String(Files.readAllBytes(files[0].toPath()));
            assertTrue(text.contains("RuntimeException: boom"));
            // The stack trace must include this test's frames, where the lambda threw.
            assertTrue(text.contains("at " + getClass().getName()));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
