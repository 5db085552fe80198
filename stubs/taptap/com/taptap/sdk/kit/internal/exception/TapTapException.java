// Stand-in for the TapTap SDK (a sign-in and compliance service, not served here): a
// failed sign-in.
package com.taptap.sdk.kit.internal.exception;

public class TapTapException extends Exception {
}
