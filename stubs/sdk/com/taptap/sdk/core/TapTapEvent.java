/* Stand-in for the TapTap SDK, written from the project's calls; not the SDK itself. */
package com.taptap.sdk.core;

import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Event reporting. Nothing is sent anywhere: each event is logged and kept in memory, so tests
 * can read back which user was set and which events and purchases were reported.
 */
public final class TapTapEvent {
    private static final String TAG = "TapTapEvent";
    private static final List<TapTapPurchasedEvent> PURCHASES = new ArrayList<>();
    private static final List<String> EVENTS = new ArrayList<>();
    private static volatile String userId;

    private TapTapEvent() {
    }

    public static void setUserId(String userId, JSONObject properties) {
        TapTapEvent.userId = userId;
        Log.i(TAG, "setUserId " + userId + " " + properties);
    }

    /** Logs a custom event with its properties and keeps it. */
    public static void logEvent(String name, JSONObject properties) {
        String line = name + " " + properties;
        synchronized (EVENTS) {
            EVENTS.add(line);
        }
        Log.i(TAG, "event " + line);
    }

    public static void logPurchasedEvent(TapTapPurchasedEvent event) {
        synchronized (PURCHASES) {
            PURCHASES.add(event);
        }
        Log.i(TAG, "purchase " + event.getOrderId() + " " + event.getAmount() + " "
                + event.getCurrencyType() + " for user " + userId);
    }

    /** The user id of the last setUserId call, or null. */
    public static String userId() {
        return userId;
    }

    /** A copy of the custom events so far, oldest first, each as "name {properties}". */
    public static List<String> loggedEvents() {
        synchronized (EVENTS) {
            return new ArrayList<>(EVENTS);
        }
    }

    /** A copy of the purchases reported so far, oldest first. */
    public static List<TapTapPurchasedEvent> loggedPurchases() {
        synchronized (PURCHASES) {
            return new ArrayList<>(PURCHASES);
        }
    }
}
