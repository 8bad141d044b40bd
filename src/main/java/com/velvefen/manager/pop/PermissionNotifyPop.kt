/*
 * Holds at most one banner at a time. show closes any earlier one, builds a white-on-dark text
 * view and pins it full width to the top of the activity's window; dismiss closes it and does
 * nothing when none is showing.
 */
package com.velvefen.manager.pop

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

/**
 * A banner at the top of the screen that explains a permission while the system asks for it.
 */
object PermissionNotifyPop {
    private var popup: PopupWindow? = null

    fun show(activity: Activity, type: PermissionNotifyType) {
        dismiss()
        val text = TextView(activity).apply {
            text = "${type.title}\n${type.message}"
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor("#E6333333"))
            // Padding is in pixels, so its size on screen varies with screen density.
            setPadding(40, 30, 40, 30)
        }
        popup = PopupWindow(text, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            showAtLocation(activity.window.decorView, Gravity.TOP, 0, 0)
        }
    }

    fun dismiss() {
        popup?.dismiss()
        popup = null
    }
}
