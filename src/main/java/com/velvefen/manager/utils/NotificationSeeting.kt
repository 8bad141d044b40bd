/*
 * Opens the system settings page for this app's notifications, choosing the page by Android
 * version.
 */
package com.velvefen.manager.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

object NotificationSeeting {
    /**
     * 打开本应用的通知设置
     */
    fun goToSetting(context: Context) {
        val intent = Intent()
        // Android 8 and later have a page for one app's notifications. Older versions get the app
        // details page, found by a package: URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        } else {
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.data = Uri.fromParts("package", context.packageName, null)
        }
        context.startActivity(intent)
    }
}
