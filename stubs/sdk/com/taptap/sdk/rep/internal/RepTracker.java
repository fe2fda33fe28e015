/* Stand-in for the TapTap SDK, written from the project's calls; not the SDK itself. */
package com.taptap.sdk.rep.internal;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Records rep outcomes: each is logged and kept, so tests can read them back. */
public final class RepTracker {
    private static final List<String> TRACKED = new ArrayList<>();

    private RepTracker() {
    }

    public static void trackSuccess(String action, String sessionId, Map<String, ?> params) {
        record(action + " success session=" + sessionId + " " + params);
    }

    public static void trackFail(String action, String sessionId, Map<String, ?> params,
            int code, String message) {
        record(action + " fail session=" + sessionId + " " + params + " code=" + code
                + " " + message);
    }

    /** A copy of the tracked lines, oldest first. */
    public static List<String> tracked() {
        synchronized (TRACKED) {
            return new ArrayList<>(TRACKED);
        }
    }

    private static void record(String line) {
        synchronized (TRACKED) {
            TRACKED.add(line);
        }
        Log.i("RepTracker", line);
    }
}
