/*
 * Recreates an Activity once per process when a captured error mentions MARKER. The message and
 * full stack trace are searched, and a static flag makes the recreate one-shot, so later matching
 * errors are only logged. The recreate is posted to the main looper after 300 ms.
 */
package net.elrenix.crash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * 兜底自愈：检测到异常信息包含 "Invalid base64 text" 时，触发 Activity.recreate() 一次。
 */
public final class LuaErrorRecovery {
    /**
     * Guarded by the class monitor and never reset, so only the first matching error in any
     * Activity triggers a recreate.
     */
    private static boolean sRetried = false;
    private static final String TAG = "FusionLua";
    private static final String MARKER = "Invalid base64 text";

    private LuaErrorRecovery() {
    }

    /**
     * @param activity 触发报错的 Activity
     * @param from     来源描述，仅用于日志
     * @param error    捕获到的异常
     */
    public static void maybeRecover(final Activity activity, String from, Throwable error) {
        if (activity == null || error == null) return;

        String msg = error.getMessage();
        String stack = Log.getStackTraceString(error);
        // The stack trace string includes causes, so a marker that appears only in a wrapped cause
        // still matches.
        String detail = (msg != null ? msg + "\n" : "") + stack;
        if (!detail.contains(MARKER)) return;

        // Check and set happen under one lock, so concurrent callers cannot both schedule a
        // recreate.
        synchronized (LuaErrorRecovery.class) {
            if (sRetried) {
                // 已经尝试过一次，避免陷入重启循环
                Log.w(TAG, "Invalid base64 text still present (" + from + "), skip recreate to avoid a restart loop");
                return;
            }
            sRetried = true;
        }

        Log.w(TAG, "Invalid base64 text detected (" + from + "), recreate() once");
        // recreate runs on the UI thread whatever thread reported the error, 300 ms after this
        // call.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    activity.recreate();
                } catch (Throwable t) {
                    Log.e(TAG, "recreate failed", t);
                }
            }
        }, 300);
    }
}
