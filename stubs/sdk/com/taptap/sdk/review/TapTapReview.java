/* Stand-in for the TapTap SDK, written from the project's calls; not the SDK itself. */
package com.taptap.sdk.review;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.taptap.sdk.kit.internal.TapTapKit;

/** Opens TapTap's review page for this game, identified by the client id kept at init. */
public final class TapTapReview {
    private TapTapReview() {
    }

    public static void openReview() {
        Context context = TapTapKit.getContext();
        String clientId = TapTapKit.getClientId();
        if (context == null || clientId.isEmpty()) {
            Log.w("TapTapReview", "openReview skipped: TapTap not initialised");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.taptap.cn/app/" + Uri.encode(clientId) + "/review"));
        // The kept context is the application, which needs a new task to start an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("TapTapReview", "openReview: no app can open " + intent.getData());
        }
    }
}
