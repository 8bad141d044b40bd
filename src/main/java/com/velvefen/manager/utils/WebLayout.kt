/*
 * Builds one WebView filling a FrameLayout per instance. AgentWeb takes the frame as its layout
 * and the same WebView as its web view.
 */
package com.velvefen.manager.utils

import android.app.Activity
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import com.just.agentweb.IWebLayout

/**
 * The layout AgentWeb puts in its parent: a FrameLayout holding the WebView.
 */
class WebLayout(activity: Activity) : IWebLayout {
    private val mWebView = WebView(activity)
    private val mLayout = FrameLayout(activity).apply {
        addView(mWebView, FrameLayout.LayoutParams(-1, -1))
    }

    override fun getLayout(): ViewGroup = mLayout

    override fun getWebView(): WebView = mWebView
}
