package com.dalnezo.gp.SdkTool;

import android.net.Uri;
import android.util.Log;

/**
 * The SDK's single log outlet: every line goes to android.util.Log under one tag, so a host can
 * filter all SDK output at once. k is the SDK's trace level and is written at verbose.
 */
public final class LogTools {
    private static final String TAG = "DalnezoSDK";

    public static void i(String msg) {
        // String.valueOf: android.util.Log rejects a null message.
        Log.i(TAG, String.valueOf(msg));
    }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void w(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void k(String msg) {
        Log.v(TAG, String.valueOf(msg));
    }

    /**
     * Keeps the first and last characters and replaces each one between them with '*', e.g.
     * "abcdef" becomes "a****f". A null value becomes "" so callers can concatenate the result;
     * values of one or two characters become all stars, since keeping both ends would show the
     * whole value.
     */
    public static String maskSensitiveValue(String value) {
        if (value == null) {
            return "";
        }
        int length = value.length();
        if (length <= 2) {
            return "**".substring(0, length);
        }
        StringBuilder masked = new StringBuilder(length);
        masked.append(value.charAt(0));
        for (int i = 1; i < length - 1; i++) {
            masked.append('*');
        }
        return masked.append(value.charAt(length - 1)).toString();
    }

    /**
     * Keeps scheme, host, port and path, and masks each query value with maskSensitiveValue while
     * keeping the parameter names; user info and fragment are dropped. A value that does not parse
     * as a URL with a host is masked as a whole, so nothing unmasked slips into the log. Null
     * becomes "".
     */
    public static String maskUrl(String url) {
        if (url == null) {
            return "";
        }
        Uri uri = Uri.parse(url.trim());
        if (uri.getScheme() == null || uri.getHost() == null) {
            return maskSensitiveValue(url);
        }
        StringBuilder masked = new StringBuilder(uri.getScheme()).append("://").append(uri.getHost());
        if (uri.getPort() != -1) {
            masked.append(':').append(uri.getPort());
        }
        if (uri.getEncodedPath() != null) {
            masked.append(uri.getEncodedPath());
        }
        String query = uri.getEncodedQuery();
        if (query != null) {
            char separator = '?';
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                masked.append(separator).append(parts[0]);
                if (parts.length == 2) {
                    // The kept end characters are encoded again so they cannot pose as separators.
                    masked.append('=').append(Uri.encode(maskSensitiveValue(Uri.decode(parts[1]))));
                }
                separator = '&';
            }
        }
        return masked.toString();
    }
}
