/* Stand-in for the TapTap SDK, written from the project's calls; not the SDK itself. */
package com.taptap.sdk.core;

import android.content.Context;
import android.util.Log;

import com.taptap.sdk.compliance.option.TapTapComplianceOptions;
import com.taptap.sdk.kit.internal.TapTapKit;

/** Entry point: init keeps the context and client id that the other calls answer from. */
public final class TapTapSdk {
    private TapTapSdk() {
    }

    public static void init(Context context, TapTapSdkOptions options,
            TapTapComplianceOptions complianceOptions, TapTapEventOptions eventOptions) {
        TapTapKit.init(context, options.clientId);
        String clientId = TapTapKit.getClientId().isEmpty() ? "missing" : "set";
        Log.i("TapTapSdk", "init: client id " + clientId + ", region " + options.region);
    }
}
