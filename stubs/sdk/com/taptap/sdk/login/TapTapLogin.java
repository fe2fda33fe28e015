/* Stand-in for the TapTap SDK, written from the project's calls; not the SDK itself. */
package com.taptap.sdk.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.taptap.sdk.kit.internal.TapTapKit;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * TapTap sign-in. With no TapTap app or server to ask, it signs in the account of this device:
 * ids are SHA-256 hashes of the client id and ANDROID_ID, so the same device and game always get
 * the same account. Answers arrive on the main thread, as from a real sign-in screen.
 */
public final class TapTapLogin {
    private TapTapLogin() {
    }

    public static void loginWithScopes(Activity activity, String[] scopes,
            TapTapCallback<TapTapAccount> callback) {
        Handler main = new Handler(Looper.getMainLooper());
        String clientId = TapTapKit.getClientId();
        if (clientId.isEmpty()) {
            TapTapException e = new TapTapException("TapTap 未初始化或缺少 clientId");
            main.post(() -> callback.onFail(e));
            return;
        }
        String androidId = Settings.Secure.getString(activity.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String device = androidId == null ? "" : androidId;
        String openId = sha256("open:" + clientId + ":" + device);
        String unionId = sha256("union:" + clientId + ":" + device);
        TapTapAccount account = new TapTapAccount(openId, unionId,
                "TapTap玩家" + openId.substring(0, 6));
        main.post(() -> callback.onSuccess(account));
    }

    private static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
