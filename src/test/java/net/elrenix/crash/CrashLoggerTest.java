/*
 * Checks, under Robolectric, that the crash logger writes nothing before init and one report file
 * per logged error afterwards, in the app's external "crash" directory. It also checks each
 * report's file name and its text, which is a header followed by the error's stack trace.
 */
package net.elrenix.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashLoggerTest {
    // init is never undone within a process, so the call before it stays in this one test.
    @Test
    public void writesOneReportPerCallOnlyAfterInit() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = context.getExternalFilesDir("crash");
        CrashLogger.logError("before", new RuntimeException("early"));
        // A logError call made before init must leave the crash directory empty.
        assertEquals(0, dir.list().length);

        CrashLogger.init(context);
        CrashLogger.logError("script.lua", new IllegalStateException("boom"));
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        // The name is "lua-", then groups of 8, 6 and 3 digits, then ".log".
        assertTrue(files[0].getName().matches("lua-\\d{8}-\\d{6}-\\d{3}\\.log"));
        String text = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
        assertTrue(text.startsWith("time="));
        assertTrue(text.contains("kind=lua\npid="));
        // The source label comes after "engine error, from=", and the exception line and at least
        // one tab-indented frame follow it.
        assertTrue(text.contains("engine error, from=script.lua\njava.lang.IllegalStateException: boom\n\tat "));
    }
}
