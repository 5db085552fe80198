// Stand-in for the TapTap SDK (a sign-in and compliance service, not served here): takes the
// application context that ArmorTapTap passes; nothing reads it back.
package com.taptap.sdk.kit.internal;

import android.content.Context;

public final class TapTapKit {
    public static final TapTapKit INSTANCE = new TapTapKit();

    private TapTapKit() {
    }

    public void onCreate(Context context) {
    }
}
