/*
 * Writes messages to the Android log under one shared tag, with a static disabled flag that
 * silences every level.
 */
package app.util;

import android.util.Log;

import core.LogTags;

public abstract class Logger {

    public static volatile boolean disabled;

    public static void info(String pattern, Object... args) {
        log(Log.INFO, null, pattern, args);
    }

    public static void debug(String pattern, Object... args) {
        log(Log.DEBUG, null, pattern, args);
    }

    public static void warn(String pattern, Object... args) {
        log(Log.WARN, null, pattern, args);
    }

    public static void error(String pattern, Object... args) {
        log(Log.ERROR, null, pattern, args);
    }

    public static void logError(Throwable cause){
        log(Log.ERROR, cause, null);
    }

    public static void log(int priority, Throwable t, String pattern, Object... args) {
        if (!disabled) {
            // Formatting runs only when arguments are given, so a pattern with a literal % and no
            // arguments prints unchanged.
            if (args.length > 0) {
                pattern = String.format(pattern, args);
            }
            if (t != null) {
                // logError passes no pattern, so the throwable's message is used, followed by its
                // stack trace on the next line.
                if (pattern == null) {
                    pattern = t.getMessage();
                }
                pattern = String.format("%1$s\n%2$s", pattern, Log.getStackTraceString(t));
            }
            Log.println(priority, LogTags.TAG, pattern);
        }
    }


}
