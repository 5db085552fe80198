// Stand-in for the TapTap SDK (a sign-in and compliance service, not served here): takes the
// compliance options that ArmorTapTap passes; nothing reads them back.
package com.taptap.sdk.compliance.option;

public final class TapTapComplianceOptions {
    public TapTapComplianceOptions(boolean first, boolean second) {
    }
}
