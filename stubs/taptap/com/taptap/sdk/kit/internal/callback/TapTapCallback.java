// Stand-in for the TapTap SDK (a sign-in and compliance service, not served here): the
// result callback of a sign-in.
package com.taptap.sdk.kit.internal.callback;

import com.taptap.sdk.kit.internal.exception.TapTapException;

public interface TapTapCallback<T> {
    void onSuccess(T result);

    void onCancel();

    void onFail(TapTapException error);
}
