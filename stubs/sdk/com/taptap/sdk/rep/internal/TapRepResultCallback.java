/* Stand-in for the TapTap SDK, written from the project's calls; not the SDK itself. */
package com.taptap.sdk.rep.internal;

/** Tells the caller of TapTapRep.open whether the link opened. */
public interface TapRepResultCallback {
    void onRepSuccess();

    void onRepFail(int error, String errorMsg);
}
