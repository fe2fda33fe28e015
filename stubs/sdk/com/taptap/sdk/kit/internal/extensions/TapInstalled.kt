/* Stand-in for the TapTap SDK, written from the project's calls; not the SDK itself. */
package com.taptap.sdk.kit.internal.extensions

import android.content.pm.PackageManager
import com.taptap.sdk.kit.internal.TapTapKit

/** The package name of the TapTap app. */
private const val TAP_PACKAGE = "com.taptap"

/**
 * Whether the TapTap app is installed, asked of the PackageManager of the context kept at init;
 * false before init. On Android 11+ the host must declare the package in its manifest queries.
 */
fun isTapInstalled(): Boolean {
    val context = TapTapKit.getContext() ?: return false
    return try {
        @Suppress("DEPRECATION")
        context.packageManager.getPackageInfo(TAP_PACKAGE, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
