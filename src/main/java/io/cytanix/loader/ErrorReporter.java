/*
 * Logs messages to Logcat in debug builds and collects exception reports as JSON records in
 * memory, capped at 1000. Each report schedules a flush on the main looper. flushLogs merges the
 * in-memory records with those saved in the tempLog file under the log directory, then writes the
 * newest 1000 back. It clears memory only after a successful write. takePendingLogs drains both
 * the file and memory into one JSON array string. Separate rolling lists keep the last 100 web and
 * app history strings.
 */
package io.cytanix.loader;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.LinkedList;

public final class ErrorReporter {

    public final String logName;
    public final boolean debug;
    public final boolean release;
    /**
     * Report records not yet persisted; trimmed to the newest 1000 on each add.
     */
    public final JSONArray logs;

    public Handler handler;
    /**
     * Milliseconds until the pending flush; it shrinks with each report that arrives while a flush
     * is pending.
     */
    public int delay;
    public LinkedList appHistory;
    public LinkedList webHistory;

    public final String getLogDir() {
        // Debug builds use the external storage root and other builds use FileUtil's storage
        // directory. The result always ends with a slash, so file names can be appended.
        return (debug ? Environment.getExternalStorageDirectory().getAbsolutePath() : FileUtil.getStorageDirectory()) + "/" + logName + "/";
    }

    /** The logger's settings as the bridge keeps them. */
    public final JSONObject getBridgeConfig() {
        JSONObject config = new JSONObject();
        config.put("name", logName);
        config.put("debug", debug);
        config.put("release", release);
        config.put("dir", getLogDir());
        return config;
    }

    public final void log(String tag, Object info) {
        if (info instanceof Throwable) {
            // Throwables become queued reports even when debug is off; other values reach Logcat
            // only in debug builds.
            reportException(false, tag, "Exception", (Throwable) info);
            return;
        }
        if (!debug) {
            return;
        }

        if (info == null) {
            Log.e(logName + "___" + tag, "null");
        } else if (info instanceof String) {
            Log.e(logName + "___" + tag, (String) info);
        } else {
            Log.e(logName + "___" + tag, info.toString());
        }
    }

    public final void write(String logType, String content) {
        LinkedList history;
        // Any type other than w goes to the app history. Popping before the add keeps each list at
        // 100 entries at most, dropping the oldest first.
        if ("w".equals(logType)) {
            if (webHistory == null) {
                webHistory = new LinkedList();
            } else {
                while (webHistory.size() >= 100) {
                    webHistory.pop();
                }
            }
            history = webHistory;
        } else {
            if (appHistory == null) {
                appHistory = new LinkedList();
            } else {
                while (appHistory.size() >= 100) {
                    appHistory.pop();
                }
            }
            history = appHistory;
        }
        history.add(content);
    }

    public final void reportException(boolean immediate, String tag, String type, Throwable e) {
        // The detail is the type, the exception's toString, and one stack frame per line.
        StringBuilder builder = new StringBuilder(type + "：" + e);
        for (StackTraceElement stackTraceElement : e.getStackTrace()) {
            builder.append("\n").append(stackTraceElement);
        }
        String detail = builder.toString();

        if (debug) {
            Log.e(logName + "___" + tag, detail);
        }

        JSONObject log = new JSONObject();
        // Record keys: a is the time in milliseconds; b joins the release flag and user id, for
        // example true_42; c is the detail text.
        log.put("a", System.currentTimeMillis());
        log.put("b", release + "_" + AppContext.instance.prefs.userId);
        log.put("c", detail);

        logs.add(log);
        while (logs.size() > 1000) {
            logs.remove(0);
        }

        if (immediate) {
            // An immediate report cancels any pending flush and writes now.
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
            flushLogs();
            return;
        }

        // each further report while a flush is pending brings the flush 10 s closer
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            if (this.delay <= 10 * 1000) {
                this.delay = 0;
            } else {
                this.delay = this.delay - 10 * 1000;
            }
        } else {
            // The first report opens a 60 s window. For example, three quick reports schedule the
            // flush 60 s, then 50 s, then 40 s after the latest one.
            this.delay = 60 * 1000;
        }
        // A non-null handler marks a flush as pending for the next report.
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            // Clearing the handler before flushing lets the next report start a fresh 60 s window.
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
            flushLogs();
        }, this.delay);
    }

    public final String takePendingLogs() {
        JSONArray outLogs = new JSONArray();
        String tempLogFile = getLogDir() + "tempLog";
        String logStr = (String) new CacheReadLoader(AppContext.instance.fileUtils).load(tempLogFile);
        if (!TextUtils.isEmpty(logStr)) {
            JSONArray savedLogs = JSON.parseArray(logStr);
            if (savedLogs != null && savedLogs.size() > 0) {
                outLogs.addAll(savedLogs);
                // The saved file is deleted only after its records are copied; an empty saved
                // array leaves the file in place.
                FileUtil.deleteRecursively(new File(tempLogFile), null);
            }
        }
        if (logs.size() > 0) {
            outLogs.addAll(logs);
            logs.clear();
        }
        return outLogs.toJSONString();
    }

    public final void flushLogs() {
        // With no new records, the saved file is left untouched.
        if (logs.size() < 1) {
            return;
        }

        JSONArray allLogs = new JSONArray();
        String tempLogFile = getLogDir() + "tempLog";
        String logStr = (String) new CacheReadLoader(AppContext.instance.fileUtils).load(tempLogFile);
        if (!TextUtils.isEmpty(logStr)) {
            JSONArray savedLogs = JSON.parseArray(logStr);
            if (savedLogs != null && savedLogs.size() > 0) {
                allLogs.addAll(savedLogs);
            }
        }
        allLogs.addAll(logs);
        // Keeps the newest 1000 records; with 1200 merged records, the loop copies indexes 200 to
        // 1199.
        if (allLogs.size() > 1000) {
            JSONArray outLogs = new JSONArray();
            for (int i = allLogs.size() - 1000; i < allLogs.size(); i++) {
                outLogs.add(allLogs.getJSONObject(i));
            }
            allLogs = outLogs;
        }
        // If the write fails, the records stay in memory for the next flush.
        if (FileUtil.writeTextFile(allLogs.toJSONString(), tempLogFile)) {
            logs.clear();
        }
    }

    public ErrorReporter(String logName, boolean debug, boolean release) {
        this.logName = logName;
        this.debug = debug;
        this.release = release;
        this.logs = new JSONArray();
    }

}
