/*
 * Asks ConnectivityManager for the active network; no network, or one that is not connected, gives
 * false.
 */
package com.velvefen.manager.utils

import android.content.Context
import android.net.ConnectivityManager

object HttpGetUtils {
    /**
     * 网络是否可用
     */
    fun isOpenNetwork(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}
