package com.velvefen.manager

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import backend.BackendStub
import java.nio.file.Paths

/** Runs the main looper until the condition holds (network answers arrive on other threads). */
fun idleUntil(timeoutMs: Long = 5000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}

/** Lets queued network answers arrive for a while. */
fun idleFor(ms: Long) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

fun views(root: View): List<View> =
    listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

/** The android.webkit.WebView a shell shows (AgentWeb's, or the one inside X5's WebView). */
fun webViewOf(activity: Activity): WebView =
    views(activity.window.decorView).filterIsInstance<WebView>().first()

/** The backend stand-in on the port the app's base_url names, with the given data. */
fun startBackend(data: String = "stubs/backend/backend.properties"): BackendStub =
    BackendStub.start(18080, Paths.get(data))
