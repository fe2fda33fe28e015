/* Stand-in for the TapTap SDK, written from the project's calls; not the SDK itself. */
package com.taptap.sdk.rep;

import android.net.Uri;

import com.taptap.sdk.common.network.throwable.ApiErr;
import com.taptap.sdk.common.network.throwable.TapNetworkException;
import com.taptap.sdk.kit.internal.TapTapKit;
import com.taptap.sdk.rep.internal.OpenCallback;
import com.taptap.sdk.rep.internal.TapRepResultCallback;
import com.taptap.sdk.rep.internal.model.RepResponse;

import java.util.UUID;

/**
 * Opens a rep (exchange activity) link. Nothing remote is asked: the link is checked here and the
 * project's OpenCallback gets the answer, so its own code opens the link or reports the failure.
 */
public final class TapTapRep {
    private TapTapRep() {
    }

    public static void open(String url, TapRepResultCallback callback) {
        String sessionId = UUID.randomUUID().toString();
        OpenCallback openCallback = new OpenCallback(sessionId, url == null ? "" : url, callback);
        if (TapTapKit.getClientId().isEmpty()) {
            openCallback.onFail(new TapNetworkException(ApiErr.INVALID_CLIENT,
                    "TapTap 未初始化或缺少 clientId"));
            return;
        }
        Uri uri = url == null ? null : Uri.parse(url.trim());
        String scheme = uri == null ? null : uri.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)
                || uri.getHost() == null || uri.getHost().isEmpty()) {
            openCallback.onFail(new TapNetworkException(ApiErr.INVALID_REQUEST,
                    "链接不是 http(s) 地址：" + url));
            return;
        }
        // No in-app uri is known without the TapTap service, so OpenCallback opens the web link.
        openCallback.onSuccess(new RepResponse(url.trim(), "", "rep"));
    }
}
