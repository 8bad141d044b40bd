/*
 * Resizes the content view's first child on each layout pass in which the visible window height
 * has changed, choosing between the visible height and the root's full height.
 */
package com.velvefen.manager.utils

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout

/**
 * Full-screen pages don't shrink when the soft keyboard shows: resize the content to the visible
 * part of the window so the focused input stays in view.
 */
class AndroidBug5497Workaround private constructor(activity: Activity) {
    /**
     * Read once at construction, so assistActivity must be called after setContentView.
     */
    private val childOfContent: View =
        activity.findViewById<FrameLayout>(android.R.id.content).getChildAt(0)
    private var usableHeightPrevious = 0

    init {
        childOfContent.viewTreeObserver.addOnGlobalLayoutListener { possiblyResizeChildOfContent() }
    }

    private fun possiblyResizeChildOfContent() {
        val visible = Rect()
        childOfContent.getWindowVisibleDisplayFrame(visible)
        val usableHeightNow = visible.bottom - visible.top
        if (usableHeightNow != usableHeightPrevious) {
            val fullHeight = childOfContent.rootView.height
            // Example: with a root of 2000 px and a visible height of 1200, the keyboard takes
            // 800, above the 500 quarter, so the child gets 1200. A visible height of 1900 leaves
            // 100, read as system bars only, so the child keeps 2000.
            val keyboardHeight = fullHeight - usableHeightNow
            // 键盘弹出时高度减去键盘高度，收起时恢复
            childOfContent.layoutParams.height =
                if (keyboardHeight > fullHeight / 4) fullHeight - keyboardHeight else fullHeight
            childOfContent.requestLayout()
            // Stops later layout passes with the same height from resizing again.
            usableHeightPrevious = usableHeightNow
        }
    }

    companion object {
        fun assistActivity(activity: Activity) {
            AndroidBug5497Workaround(activity)
        }
    }
}
