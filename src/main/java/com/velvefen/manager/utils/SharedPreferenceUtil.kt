/*
 * Stores and reads app settings in one private SharedPreferences file through a process-wide
 * object that holds the preferences and a single shared editor. init must run before any getter or
 * setter, because both lateinit fields are set only there. Every put, remove and clear goes
 * through that one editor and is committed with apply, so later reads see the change at once while
 * the disk write happens in the background.
 */
package com.velvefen.manager.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * @describe：SharedPreference简单工具类
 */

object SharedPreferenceUtil {
    private const val FILE_NAME = "velvefen_manager"
    const val DEVICE_ID = "deviceTd"
    const val EXIT_TIME = "exitTime"
    const val IS_UN_NET = "is_un_net"
    const val IS_USER_EXIT = "is_user_exit"
    const val LAST_CONNECT_TIME = "lastConnectTime"

    private lateinit var sharedPreferences: SharedPreferences// 存储权限为只有自己应用可以访问
    private lateinit var editor: SharedPreferences.Editor// 编辑器

    /**
     * Calling init again replaces both the preferences and the editor. The context is used only to
     * open the file.
     */
    fun init(context: Context) {
        sharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
        editor = sharedPreferences.edit()
    }

    fun putString(key: String?, value: String?) {
        editor.putString(key, value).apply()
    }

    /**
     * A missing key, or a stored null, yields the empty string rather than null.
     */
    fun getString(key: String?): String {
        return sharedPreferences.getString(key, "")?:""
    }

    /**
     * Even when defaultValue is null, the result falls back to the empty string, so callers never
     * receive null.
     */
    fun getString(key: String?,defaultValue: String?):String{
        return sharedPreferences.getString(key, defaultValue)?:""
    }

    fun putLong(key: String?, value: Long) {
        editor.putLong(key, value).apply()
    }

    fun getLong(key: String?): Long {
        return sharedPreferences.getLong(key, 0L)
    }

    fun putBoolean(key: String?, value: Boolean) {
        editor.putBoolean(key, value).apply()
    }

    /**
     * An absent key reads as true, so a flag that was never written counts as enabled.
     */
    fun getBoolean(key: String?): Boolean {
        return sharedPreferences.getBoolean(key, true)
    }

    fun getBoolean(key: String?,defaultValue: Boolean): Boolean {
        return sharedPreferences.getBoolean(key, defaultValue)
    }

    fun putInt(key: String?, value: Int) {
        editor.putInt(key, value).apply()
    }
    fun getInt(key: String?,defaultValue: Int): Int {
        return sharedPreferences.getInt(key, defaultValue)
    }

    fun clearValue(key: String?) {
        editor.remove(key).apply()
    }

    fun clear() {
        editor.clear().apply()
    }
}
