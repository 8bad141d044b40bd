package com.velvefen.manager

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Not a test: starts a launcher activity (-Dactivity=MainActivity or WebViewActivity) against the
 * backend stand-in and prints what its screen shows. README tells how to run it.
 */
@RunWith(RobolectricTestRunner::class)
class ShowScreen {
    @Test
    fun show() {
        val app = RuntimeEnvironment.getApplication()
        val name = System.getProperty("activity", "MainActivity")
        val launcher = app.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), 0
        ).first { it.activityInfo.name.endsWith(".$name") }.activityInfo.name
        val backend = startBackend()
        try {
            @Suppress("UNCHECKED_CAST")
            val activity = Robolectric.buildActivity(
                Class.forName(launcher) as Class<Activity>, Intent(Intent.ACTION_MAIN).setClassName(app, launcher)
            ).setup().get()
            idleFor(2000)
            println("== $launcher")
            for (view in views(activity.window.decorView).filter { it.isShown }) {
                val id = if (view.id > 0) runCatching { app.resources.getResourceEntryName(view.id) }.getOrNull() else null
                val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
                println("${view.javaClass.simpleName}${id?.let { " #$it" } ?: ""}$text")
            }
            println("WebView loads: ${shadowOf(webViewOf(activity)).lastLoadedUrl}")
            ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let {
                println("Dialog: ${shadowOf(it).title} ${shadowOf(it).message}")
            }
        } finally {
            backend.stop()
        }
    }
}
