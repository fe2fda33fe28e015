/* Stand-in for the TapTap SDK, written from the project's calls; not the SDK itself. */
package com.taptap.sdk.kit.internal.callback;

import com.taptap.sdk.kit.internal.exception.TapTapException;

/** Result of an asynchronous TapTap call; onCancel is optional for implementers. */
public interface TapTapCallback<T> {
    void onSuccess(T result);

    default void onCancel() {
    }

    void onFail(TapTapException exception);
}
