/* Stand-in for the TapTap SDK, written from the project's calls; not the SDK itself. */
package com.taptap.sdk.core;

/**
 * Options for TapTapSdk.init. The stand-in keeps the client id and region (0 is CN, as the
 * project logs it); the token and the last two arguments are accepted and not used.
 */
public final class TapTapSdkOptions {
    final String clientId;
    final int region;

    public TapTapSdkOptions(String clientId, String clientToken, int region, String extra,
            boolean flag) {
        this.clientId = clientId;
        this.region = region;
    }
}
