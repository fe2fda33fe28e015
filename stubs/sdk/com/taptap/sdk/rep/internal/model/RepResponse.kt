/* Stand-in for the TapTap SDK, written from the project's calls; not the SDK itself. */
package com.taptap.sdk.rep.internal.model

/** A resolved rep link: the web [url], the in-app [uri] (may be empty) and its channel prefix. */
class RepResponse(val url: String, val uri: String, val chSrcPrefix: String)
