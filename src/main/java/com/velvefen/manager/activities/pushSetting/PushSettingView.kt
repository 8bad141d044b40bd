/*
 * Callbacks the presenter uses to set the title, dialogs and toasts.
 */
package com.velvefen.manager.activities.pushSetting

interface PushSettingView : BaseView {
    fun showTitle(title: String)
    fun showProgressDialog(message: String)
    fun dismissProgressDialog()
    fun showToast(msg: String)
}
