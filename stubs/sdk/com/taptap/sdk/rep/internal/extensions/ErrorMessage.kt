/* Stand-in for the TapTap SDK, written from the project's calls; not the SDK itself. */
package com.taptap.sdk.rep.internal.extensions

import com.taptap.sdk.kit.internal.exception.TapTapException

/** The exception's own message, or [default] when it has none. */
fun TapTapException.getErrorMessage(default: String): String =
    message?.takeIf { it.isNotBlank() } ?: default
