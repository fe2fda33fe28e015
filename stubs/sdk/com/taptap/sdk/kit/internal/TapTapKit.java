/* Stand-in for the TapTap SDK, written from the project's calls; not the SDK itself. */
package com.taptap.sdk.kit.internal;

import android.content.Context;

/** Holds what TapTapSdk.init was given, for the other parts of the stand-in. */
public final class TapTapKit {
    private static volatile Context context;
    private static volatile String clientId;

    private TapTapKit() {
    }

    /** Keeps the application context (so no Activity leaks) and the client id. */
    public static void init(Context context, String clientId) {
        Context app = context.getApplicationContext();
        TapTapKit.context = app != null ? app : context;
        TapTapKit.clientId = clientId;
    }

    /** The context kept at init, or null before it. */
    public static Context getContext() {
        return context;
    }

    /** The client id kept at init; empty when init was not called or had none. */
    public static String getClientId() {
        return clientId == null ? "" : clientId.trim();
    }
}
