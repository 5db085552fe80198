// Stand-in for the TapTap SDK (a sign-in and compliance service, not served here): keeps
// the context that it is given.
package com.taptap.sdk.kit.internal;

import android.content.Context;

public final class TapTapKit {
    public static final TapTapKit INSTANCE = new TapTapKit();
    private Context context;

    private TapTapKit() {
    }

    public void onCreate(Context context) {
        this.context = context;
    }
}
