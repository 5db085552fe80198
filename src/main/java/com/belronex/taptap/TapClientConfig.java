/*
 * Client ID and token checked by authenticate and passed to SDK init.
 */
package com.belronex.taptap;

final class TapClientConfig {
    static final String ID = "YOUR_TAPTAP_CLIENT_ID";
    static final String TOKEN = "YOUR_TAPTAP_CLIENT_TOKEN";
}
