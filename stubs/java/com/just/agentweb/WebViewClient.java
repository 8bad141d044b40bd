// Stand-in for the AgentWeb library (not served by any registry): only the members this app calls.
package com.just.agentweb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

/**
 * The web client AgentWeb sets on its WebView. It shows the main-frame error view when a page
 * fails, hides it after a load without error, and handles links to other apps.
 */
public class WebViewClient extends android.webkit.WebViewClient {

    /** Set by the builder; null when this client is used on its own. */
    AgentWeb agentWeb;

    private boolean mainFrameError;

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (agentWeb == null || !agentWeb.interceptUnknownUrl || request == null) {
            return super.shouldOverrideUrlLoading(view, request);
        }
        Uri uri = request.getUrl();
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return false;
        }
        switch (agentWeb.openOtherPageWays) {
            case DERECT:
                openOtherApp(agentWeb.activity, uri);
                break;
            case ASK:
                askToOpenOtherApp(agentWeb.activity, uri);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (agentWeb != null && !mainFrameError) {
            agentWeb.hideErrorView();
        }
        mainFrameError = false;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        if (agentWeb != null && request != null && request.isForMainFrame()) {
            mainFrameError = true;
            agentWeb.showErrorView();
        }
    }

    private static void askToOpenOtherApp(final Activity activity, final Uri uri) {
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("提示")
                .setMessage("是否允许打开其他应用？")
                .setPositiveButton("打开", (dialog, which) -> openOtherApp(activity, uri))
                .setNegativeButton("取消", null)
                .show();
    }

    private static void openOtherApp(Activity activity, Uri uri) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            // No app handles this link; nothing is opened.
        }
    }
}
