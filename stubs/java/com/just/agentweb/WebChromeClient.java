// Stand-in for the AgentWeb library (not served by any registry): only the members this app calls.
package com.just.agentweb;

/** The chrome client AgentWeb sets on its WebView; it adds nothing to the platform one. */
public class WebChromeClient extends android.webkit.WebChromeClient {
}
