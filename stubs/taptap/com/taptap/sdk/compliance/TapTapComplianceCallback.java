// Stand-in for the TapTap SDK (a sign-in and compliance service, not served here): the
// compliance result callback.
package com.taptap.sdk.compliance;

import java.util.Map;

public interface TapTapComplianceCallback {
    void onComplianceResult(int code, Map<String, ?> data);
}
