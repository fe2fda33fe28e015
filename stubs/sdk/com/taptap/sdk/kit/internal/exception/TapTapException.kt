/* Stand-in for the TapTap SDK, written from the project's calls; not the SDK itself. */
package com.taptap.sdk.kit.internal.exception

/** A failed TapTap call; the message says why. */
open class TapTapException(message: String?) : Exception(message)
