/* A small working replacement for okhttputils over OkHttp 4.12.0, from the project's calls. */
package com.zhy.http.okhttp.callback;

import android.graphics.Bitmap;

import okhttp3.Call;

/** Receives a decoded image, or the failure, on the main thread; id is always 0 here. */
public abstract class BitmapCallback {
    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(Bitmap response, int id);
}
