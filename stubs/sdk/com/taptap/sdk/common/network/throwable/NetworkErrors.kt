/* Stand-in for the TapTap SDK, written from the project's calls; not the SDK itself. */
package com.taptap.sdk.common.network.throwable

import com.taptap.sdk.kit.internal.exception.TapTapException

/** The request errors the stand-in can report, each with its wire code in [err]. */
enum class ApiErr(val err: String) {
    INVALID_CLIENT("invalid_client"),
    INVALID_REQUEST("invalid_request")
}

/** The error body of a failed request: which [ApiErr] and a readable message. */
class NetworkError(val apiErr: ApiErr, val msg: String)

/** A request that failed with an API error; [err] carries it. */
class TapNetworkException(val err: NetworkError) : TapTapException(err.msg) {
    constructor(apiErr: ApiErr, msg: String) : this(NetworkError(apiErr, msg))
}
