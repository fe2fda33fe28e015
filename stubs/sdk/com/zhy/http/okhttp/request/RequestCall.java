/* A small working replacement for okhttputils over OkHttp 4.12.0, from the project's calls. */
package com.zhy.http.okhttp.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.BitmapCallback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/** A built request, ready to become an OkHttp call or to be run for a bitmap. */
public final class RequestCall {
    private final Request request;

    public RequestCall(Request request) {
        this.request = request;
    }

    /** A new call on the shared client; the callback is not needed to build it and may be null. */
    public Call buildCall(BitmapCallback callback) {
        return OkHttpUtils.getInstance().getOkHttpClient().newCall(request);
    }

    /**
     * Runs the request in the background and decodes the body with BitmapFactory. A failed
     * request, a non-2xx status or an undecodable body goes to onError; all answers arrive on the
     * main thread, where the caller touches its views.
     */
    public void execute(BitmapCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        buildCall(callback).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> callback.onError(call, e, 0));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    Bitmap bitmap = r.isSuccessful()
                            ? BitmapFactory.decodeStream(r.body().byteStream()) : null;
                    if (bitmap != null) {
                        main.post(() -> callback.onResponse(bitmap, 0));
                    } else {
                        IOException e = new IOException(r.isSuccessful()
                                ? "Image could not be decoded" : "HTTP " + r.code());
                        main.post(() -> callback.onError(call, e, 0));
                    }
                }
            }
        });
    }
}
