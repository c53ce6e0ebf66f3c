/*
 * Turns the system's records of how earlier processes of this app ended into one JSON envelope.
 * getExitRecordsJson checks the API level and absorbs every failure, collect queries
 * ActivityManager and filters by time, toJson flattens each record, and readTrace and reasonName
 * supply the ANR trace and a readable reason. The class holds no state between calls and cannot be
 * instantiated.
 */
package com.garlano.diagnostics;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads process-death records from {@link android.app.ActivityManager#getHistoricalProcessExitReasons}
 * (API 30+).
 */
public final class ProcessExitReader {

    /**
     * Returned on every early exit or failure, so callers always get the same shape with an empty
     * records array.
     */
    private static final String EMPTY = "{\"records\":[]}";

    private ProcessExitReader() {}

    /**
     * Returns a JSON string ({ "records": [...] }) with exit records for this package whose timestamp
     * is strictly greater than {@code sinceMs}. Best-effort: returns the empty envelope on
     * any failure or on pre-API-30 devices. Never throws.
     */
    public static String getExitRecordsJson(Context context, long sinceMs, int maxRecords, int maxTraceChars) {
        // ApplicationExitInfo only exists from API 30 (R), so older devices get the empty envelope
        // before it is touched.
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return EMPTY;
        }
        try {
            return collect(context, sinceMs, maxRecords, maxTraceChars);
        } catch (Throwable t) {
            return EMPTY;
        }
    }

    private static String collect(Context context, long sinceMs, int maxRecords, int maxTraceChars) throws Exception {
        JSONArray records = new JSONArray();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            // A pid of 0 asks for every process of the package; maxRecords limits what the system
            // returns before the time filter below, so fewer records may be emitted.
            List<android.app.ApplicationExitInfo> exits =
                am.getHistoricalProcessExitReasons(context.getPackageName(), 0, maxRecords);
            for (int i = 0; i < exits.size(); i++) {
                android.app.ApplicationExitInfo info = exits.get(i);
                // Strict comparison: with sinceMs 1000 a record at 1001 is kept and one at exactly
                // 1000 is dropped.
                if (info.getTimestamp() > sinceMs) {
                    records.put(toJson(info, maxTraceChars));
                }
            }
        }
        // A missing ActivityManager still yields a well-formed envelope with no records.
        JSONObject out = new JSONObject();
        out.put("records", records);
        return out.toString();
    }

    private static JSONObject toJson(android.app.ApplicationExitInfo info, int maxTraceChars) throws Exception {
        JSONObject o = new JSONObject();
        // The raw code is kept next to its name so codes that reasonName maps to UNKNOWN are not
        // lost.
        o.put("reason", info.getReason());
        o.put("reasonName", reasonName(info.getReason()));
        o.put("timestamp", info.getTimestamp());
        o.put("importance", info.getImportance());
        o.put("status", info.getStatus());
        o.put("pssKb", info.getPss());
        o.put("rssKb", info.getRss());
        // JSONObject.put with a null value removes the key, so nulls become empty strings to keep
        // every key present.
        o.put("processName", nullSafe(info.getProcessName()));
        o.put("description", nullSafe(info.getDescription()));
        // Only ANR exits get a trace; everything else gets an empty string.
        String trace = "";
        if (info.getReason() == android.app.ApplicationExitInfo.REASON_ANR) {
            trace = readTrace(info, maxTraceChars);
        }
        o.put("trace", trace);
        return o;
    }

    /**
     * Reads at most maxChars characters of the trace as UTF-8, returning an empty string when no
     * stream exists or reading fails.
     */
    private static String readTrace(android.app.ApplicationExitInfo info, int maxChars) {
        InputStream in = null;
        try {
            in = info.getTraceInputStream();
            if (in == null) {
                return "";
            }
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            // Initial capacity is capped at 16384 so a large limit does not preallocate a huge
            // buffer; a negative maxChars throws here and the catch returns an empty string.
            StringBuilder sb = new StringBuilder(Math.min(maxChars, 16384));
            char[] buf = new char[4096];
            int n;
            // With maxChars 5000 the first read appends 4096 chars, the second only 904, and the
            // loop then stops; a maxChars of 0 skips the loop.
            while (sb.length() < maxChars && (n = reader.read(buf)) > 0) {
                sb.append(buf, 0, Math.min(n, maxChars - sb.length()));
            }
            return sb.toString();
        } catch (Throwable t) {
            return "";
        } finally {
            if (in != null) {
                // A failure while closing is ignored so it cannot replace the trace already
                // returned.
                try { in.close(); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Any code not listed, including unrecognized values, maps to UNKNOWN.
     */
    private static String reasonName(int reason) {
        switch (reason) {
            case android.app.ApplicationExitInfo.REASON_ANR: return "ANR";
            case android.app.ApplicationExitInfo.REASON_CRASH: return "CRASH";
            case android.app.ApplicationExitInfo.REASON_CRASH_NATIVE: return "CRASH_NATIVE";
            case android.app.ApplicationExitInfo.REASON_DEPENDENCY_DIED: return "DEPENDENCY_DIED";
            case android.app.ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "EXCESSIVE_RESOURCE_USAGE";
            case android.app.ApplicationExitInfo.REASON_EXIT_SELF: return "EXIT_SELF";
            case android.app.ApplicationExitInfo.REASON_FREEZER: return "FREEZER";
            case android.app.ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "INITIALIZATION_FAILURE";
            case android.app.ApplicationExitInfo.REASON_LOW_MEMORY: return "LOW_MEMORY";
            case android.app.ApplicationExitInfo.REASON_OTHER: return "OTHER";
            case android.app.ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE: return "PACKAGE_STATE_CHANGE";
            case android.app.ApplicationExitInfo.REASON_PACKAGE_UPDATED: return "PACKAGE_UPDATED";
            case android.app.ApplicationExitInfo.REASON_PERMISSION_CHANGE: return "PERMISSION_CHANGE";
            case android.app.ApplicationExitInfo.REASON_SIGNALED: return "SIGNALED";
            case android.app.ApplicationExitInfo.REASON_USER_REQUESTED: return "USER_REQUESTED";
            case android.app.ApplicationExitInfo.REASON_USER_STOPPED: return "USER_STOPPED";
            default: return "UNKNOWN";
        }
    }

    private static String nullSafe(String s) {
        return s == null ? "" : s;
    }
}
