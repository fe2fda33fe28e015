/* Stand-in for the TapTap SDK, written from the project's calls; not the SDK itself. */
package com.taptap.sdk.compliance.option;

/** Two compliance switches passed to init; the stand-in runs no compliance checks. */
public final class TapTapComplianceOptions {
    public TapTapComplianceOptions(boolean first, boolean second) {
    }
}
