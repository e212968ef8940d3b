/*
 * Writes engine error reports to disk, one file per call, for later diagnosis. init must run first
 * to store the application context; until then every write returns silently. Each report goes to a
 * "crash" folder in the app's external files directory, falling back to internal storage. Writes
 * are serialized on one lock, and any failure is swallowed so logging never throws into the
 * caller.
 */
package net.elrenix.crash;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Fusion 内部错误落盘日志（Java 侧）。
 *
 * 把引擎侧的异常写到应用专属目录下的 crash 文件夹，每次写入一个带时间戳的日志文件。
 */
public final class CrashLogger {
    /**
     * Set only by init. While null, crashDir returns null and nothing is written.
     */
    private static Context sContext;

    private static final String TAG = "FusionCrash";
    private static final Object LOCK = new Object();

    private CrashLogger() {
    }

    public static void init(Context context) {
        if (context != null) {
            // Keeps the application context rather than the given one, so a static field does not
            // pin an Activity.
            sContext = context.getApplicationContext();
        }
    }

    /**
     * Every engine error is filed under kind "lua", so its file name starts with "lua-".
     */
    public static void logError(String where, Throwable error) {
        write("lua", "engine error, from=" + where, error);
    }

    private static File crashDir() {
        Context ctx = sContext;
        if (ctx == null) return null;

        File dir = null;
        try {
            // This can return null, for example when external storage is unavailable, so null also
            // triggers the internal fallback.
            dir = ctx.getExternalFilesDir("crash");
        } catch (Throwable ignored) {
            dir = null;
        }
        if (dir == null) {
            try {
                dir = new File(ctx.getFilesDir(), "crash");
            } catch (Throwable ignored) {
                dir = null;
            }
        }
        return dir;
    }

    private static void write(String kind, String header, Throwable error) {
        synchronized (LOCK) {
            try {
                File dir = crashDir();
                if (dir == null) return;

                if (!dir.exists()) {
                    // If the folder cannot be created, the report is dropped without notice.
                    if (!dir.mkdirs()) return;
                }

                Date now = new Date();
                // The millisecond stamp keeps file names distinct across calls, e.g. kind "lua"
                // gives "lua-<stamp>.log".
                String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(now);
                File out = new File(dir, kind + "-" + stamp + ".log");

                PrintWriter pw = new PrintWriter(new FileWriter(out, true));
                try {
                    pw.println("time=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US).format(now));
                    pw.println("kind=" + kind);
                    pw.println("pid=" + android.os.Process.myPid() + " thread=" + Thread.currentThread().getName());
                    pw.println(header);
                    if (error != null) {
                        error.printStackTrace(pw);
                    }
                } finally {
                    pw.flush();
                    pw.close();
                }

                Log.i(TAG, "log written: " + out.getAbsolutePath());
            } catch (Throwable ignored) {
                // ignore - never crash the app for diagnostics
            }
        }
    }
}
