package com.dalnezo.gp.SdkTool;

import okhttp3.Call;

/**
 * Result of a legacy YmgamehttpUtil get or post, delivered on the main thread: the response body
 * (also for non-2xx statuses), or the failure. The call argument is always null.
 */
public interface YmgamecallBack {
    void onResponse(String response, int id);

    void onError(Call call, Exception e, int id);
}
