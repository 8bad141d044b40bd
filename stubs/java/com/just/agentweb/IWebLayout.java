// Stand-in for the AgentWeb library (not served by any registry): only the members this app calls.
package com.just.agentweb;

import android.view.ViewGroup;
import android.webkit.WebView;

/** A ready-made layout holding the WebView that AgentWeb shows. */
public interface IWebLayout {

    ViewGroup getLayout();

    WebView getWebView();
}
