// Stand-in for the AgentWeb library (not served by any registry): only the members this app calls.
package com.just.agentweb;

import android.webkit.CookieManager;

/** Cookie helper. */
public final class AgentWebConfig {

    private AgentWebConfig() {
    }

    /** Sets the cookie for the url in the WebView cookie store and writes it out. */
    public static void syncCookie(String url, String cookie) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(url, cookie);
        cookieManager.flush();
    }
}
