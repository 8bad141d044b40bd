// Stand-in for the AgentWeb library (not served by any registry): only the members this app calls.
package com.just.agentweb;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.lang.reflect.Method;

/** A WebView placed in a parent view, with an error view, a loader and lifecycle calls. */
public final class AgentWeb {

    /** STRICT_CHECK adds only JavaScript objects with @JavascriptInterface methods. */
    public enum SecurityType {
        DEFAULT_CHECK,
        STRICT_CHECK
    }

    final Activity activity;
    final boolean interceptUnknownUrl;
    final DefaultWebClient.OpenOtherPageWays openOtherPageWays;
    private final SecurityType securityType;
    private final WebView webView;
    private final View errorView;

    private final WebCreator webCreator = new WebCreator();
    private final AgentWebSettings agentWebSettings = new AgentWebSettings();
    private final UrlLoader urlLoader = new UrlLoader();
    private final JsInterfaceHolder jsInterfaceHolder = new JsInterfaceHolder();
    private final WebLifeCycle webLifeCycle = new WebLifeCycle();

    private AgentWeb(Builder builder, WebView webView, View errorView) {
        this.activity = builder.activity;
        this.interceptUnknownUrl = builder.interceptUnknownUrl;
        this.openOtherPageWays = builder.openOtherPageWays;
        this.securityType = builder.securityType;
        this.webView = webView;
        this.errorView = errorView;
    }

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    public WebCreator getWebCreator() {
        return webCreator;
    }

    public AgentWebSettings getAgentWebSettings() {
        return agentWebSettings;
    }

    public UrlLoader getUrlLoader() {
        return urlLoader;
    }

    public JsInterfaceHolder getJsInterfaceHolder() {
        return jsInterfaceHolder;
    }

    public WebLifeCycle getWebLifeCycle() {
        return webLifeCycle;
    }

    void showErrorView() {
        if (errorView != null) {
            errorView.setVisibility(View.VISIBLE);
        }
    }

    void hideErrorView() {
        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }
    }

    /** Gives the WebView. */
    public final class WebCreator {

        public WebView getWebView() {
            return webView;
        }
    }

    /** Gives the WebView settings. */
    public final class AgentWebSettings {

        public WebSettings getWebSettings() {
            return webView.getSettings();
        }
    }

    /** Loads pages. */
    public final class UrlLoader {

        public void loadUrl(String url) {
            webView.loadUrl(url);
        }
    }

    /** Adds objects that JavaScript can call. */
    public final class JsInterfaceHolder {

        /** Adds the object under the name, unless STRICT_CHECK finds no @JavascriptInterface method. */
        public JsInterfaceHolder addJavaObject(String name, Object object) {
            if (securityType != SecurityType.STRICT_CHECK || hasJavascriptInterface(object)) {
                webView.addJavascriptInterface(object, name);
            }
            return this;
        }

        private boolean hasJavascriptInterface(Object object) {
            for (Method method : object.getClass().getDeclaredMethods()) {
                if (method.isAnnotationPresent(JavascriptInterface.class)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Passes the activity lifecycle on to the WebView. */
    public final class WebLifeCycle {

        public void onPause() {
            webView.onPause();
        }

        public void onResume() {
            webView.onResume();
        }

        /** Removes the WebView from its parent and destroys it. */
        public void onDestroy() {
            if (webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.destroy();
        }
    }

    /** Collects the settings; every step returns this builder, and get() gives the AgentWeb. */
    public static final class Builder {

        private final Activity activity;
        private ViewGroup parent;
        private ViewGroup.LayoutParams layoutParams;
        private WebChromeClient webChromeClient;
        private WebViewClient webViewClient;
        private int errorLayoutId;
        private int errorClickId;
        private SecurityType securityType = SecurityType.DEFAULT_CHECK;
        private IWebLayout webLayout;
        private DefaultWebClient.OpenOtherPageWays openOtherPageWays =
                DefaultWebClient.OpenOtherPageWays.ASK;
        private boolean interceptUnknownUrl;
        private AgentWeb agentWeb;

        private Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setAgentWebParent(ViewGroup parent, ViewGroup.LayoutParams layoutParams) {
            this.parent = parent;
            this.layoutParams = layoutParams;
            return this;
        }

        /** There is no progress indicator; this only says none is wanted. */
        public Builder closeIndicator() {
            return this;
        }

        public Builder setWebChromeClient(WebChromeClient webChromeClient) {
            this.webChromeClient = webChromeClient;
            return this;
        }

        public Builder setWebViewClient(WebViewClient webViewClient) {
            this.webViewClient = webViewClient;
            return this;
        }

        /** The layout shown over the page when the main frame fails, and the id that reloads. */
        public Builder setMainFrameErrorView(int layoutId, int clickId) {
            this.errorLayoutId = layoutId;
            this.errorClickId = clickId;
            return this;
        }

        public Builder setSecurityType(SecurityType securityType) {
            this.securityType = securityType;
            return this;
        }

        public Builder setWebLayout(IWebLayout webLayout) {
            this.webLayout = webLayout;
            return this;
        }

        public Builder setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays openOtherPageWays) {
            this.openOtherPageWays = openOtherPageWays;
            return this;
        }

        /** Links whose scheme is not http or https are handled as set by setOpenOtherPageWays. */
        public Builder interceptUnkownUrl() {
            this.interceptUnknownUrl = true;
            return this;
        }

        /** Builds the views in the parent and sets up the WebView. */
        public Builder createAgentWeb() {
            FrameLayout frame = new FrameLayout(activity);
            final WebView webView;
            View content;
            if (webLayout != null) {
                webView = webLayout.getWebView();
                content = webLayout.getLayout();
            } else {
                webView = new WebView(activity);
                content = webView;
            }
            frame.addView(content, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            View errorView = null;
            if (errorLayoutId != 0) {
                errorView = LayoutInflater.from(activity).inflate(errorLayoutId, frame, false);
                errorView.setVisibility(View.GONE);
                frame.addView(errorView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                View clickView = errorView.findViewById(errorClickId);
                final View shownView = errorView;
                (clickView != null ? clickView : errorView).setOnClickListener(v -> {
                    shownView.setVisibility(View.GONE);
                    webView.reload();
                });
            }
            if (layoutParams != null) {
                parent.addView(frame, layoutParams);
            } else {
                parent.addView(frame);
            }

            agentWeb = new AgentWeb(this, webView, errorView);
            WebViewClient client = webViewClient != null ? webViewClient : new WebViewClient();
            client.agentWeb = agentWeb;
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(client);
            if (webChromeClient != null) {
                webView.setWebChromeClient(webChromeClient);
            }
            return this;
        }

        public Builder ready() {
            return this;
        }

        /** The AgentWeb made by createAgentWeb(). */
        public AgentWeb get() {
            if (agentWeb == null) {
                throw new IllegalStateException("createAgentWeb() was not called");
            }
            return agentWeb;
        }
    }
}
