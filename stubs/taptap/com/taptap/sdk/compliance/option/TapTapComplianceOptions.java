// Stand-in for the TapTap SDK (a sign-in and compliance service, not served here): keeps
// the compliance options that it is given.
package com.taptap.sdk.compliance.option;

public final class TapTapComplianceOptions {
    final boolean first;
    final boolean second;

    public TapTapComplianceOptions(boolean first, boolean second) {
        this.first = first;
        this.second = second;
    }
}
