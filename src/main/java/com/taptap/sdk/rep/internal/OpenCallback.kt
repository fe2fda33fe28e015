/*
 * Turns the result of a rep-link request into the launch of the TapTap app or a web page, then
 * reports the outcome to a TapRepResultCallback. On success, openTapTap builds a view intent from
 * the RepResponse. Success tracking and onRepSuccess run only if that launch throws nothing;
 * otherwise code 100004 is tracked and reported. onFail maps request failures to error codes. Each
 * outcome is recorded through RepTracker with the session id and open URL before the caller is
 * told.
 */
package com.taptap.sdk.rep.internal

import android.content.Intent
import android.net.Uri
import com.taptap.sdk.common.network.throwable.ApiErr
import com.taptap.sdk.common.network.throwable.TapNetworkException
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.isTapInstalled
import com.taptap.sdk.rep.internal.extensions.getErrorMessage
import com.taptap.sdk.rep.internal.model.RepResponse

class OpenCallback(
    private val sessionId: String,
    private val openUrl: String,
    private val callback: TapRepResultCallback
) : TapTapCallback<RepResponse> {
    override fun onSuccess(result: RepResponse) {
        openTapTap(result)
            .mapCatching {
                RepTracker.trackSuccess(
                    "open", sessionId, mapOf(
                        "open_url" to openUrl
                    )
                )
                callback.onRepSuccess()
            }.onFailure {
                RepTracker.trackFail(
                    "open", sessionId, mapOf(
                        "open_url" to openUrl
                    ), 100004, "请求rep链接错误"
                )
                // The caller gets the launch exception's message when there is one, but the
                // tracked event always records the default text.
                callback.onRepFail(100004, it.message ?: "请求rep链接错误")
            }
    }


    override fun onCancel() {
        // This only delegates to the interface default, so a cancel is neither tracked nor passed
        // on to the rep callback.
        super.onCancel()
    }

    override fun onFail(exception: TapTapException) {
        if (exception is TapNetworkException) {
            // An invalid client maps to 100003 and an invalid request to 100002; any other
            // failure, network or not, maps to 100004.
            if (exception.err.apiErr.err == ApiErr.INVALID_CLIENT.err) {
                RepTracker.trackFail(
                    "open", sessionId, mapOf(
                        "open_url" to openUrl
                    ), 100003, exception.getErrorMessage("请求rep链接错误，请检查clientId")
                )
                callback.onRepFail(100003,
                    exception.getErrorMessage("请求rep链接错误，请检查clientId"))
            } else if (exception.err.apiErr.err == ApiErr.INVALID_REQUEST.err) {
                RepTracker.trackFail(
                    "open", sessionId, mapOf(
                        "open_url" to openUrl
                    ), 100002, exception.getErrorMessage("请求rep链接错误，请检查参数")
                )
                callback.onRepFail(100002,
                    exception.getErrorMessage("请求rep链接错误，请检查参数"))
            } else {
                RepTracker.trackFail(
                    "open", sessionId, mapOf(
                        "open_url" to openUrl
                    ), 100004, exception.getErrorMessage("请求rep链接错误")
                )
                callback.onRepFail(100004, exception.getErrorMessage("请求rep链接错误"))
            }
        } else {
            // Exceptions that are not network exceptions carry no API error, so their own message
            // is used, falling back to the default text.
            RepTracker.trackFail(
                "open", sessionId, mapOf(
                    "open_url" to openUrl
                ), 100004, exception.message ?: "请求rep链接错误"
            )
            callback.onRepFail(100004, exception.message ?: "请求rep链接错误")
        }
    }


    private fun openTapTap(response: RepResponse): Result<Unit> {
        return runCatching {
            // The app link is used only when TapTap is installed and the uri is non-empty;
            // otherwise response.url opens instead. For example, prefix "abc" and session "s1"
            // give ch_src=abc-s1.
            val uri = if (isTapInstalled() && response.uri.isNotEmpty()) {
                // navigation path
                Uri.parse(response.uri).buildUpon()
                    .appendQueryParameter("ch_src", "${response.chSrcPrefix}-${sessionId}")
                    .build()
            } else {
                // h5 url
                Uri.parse(response.url)
            }
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            intent.data = uri
            // This flag is needed because the kit context may not be an Activity, and starting
            // from such a context without it throws. runCatching would turn that into a 100004
            // failure.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            TapTapKit.getContext().startActivity(intent)
        }
    }
}
