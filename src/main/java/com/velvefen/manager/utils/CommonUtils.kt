/*
 * Small helpers around the Application object from MyApplication: toasts from any thread, opening
 * a URL, debug logging, local time text, lowercase MD5 hex, and the request header carrying the
 * current token.
 */
package com.velvefen.manager.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.velvefen.manager.MyApplication
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * @describe：通用工具类
 */
object CommonUtils {
    private val mainHandler = Handler(Looper.getMainLooper())

    fun toast(msg: String) {
        // Posted to the main looper, so callers on background threads can show a toast too.
        mainHandler.post { Toast.makeText(MyApplication.getInstance(), msg, Toast.LENGTH_SHORT).show() }
    }

    fun gotoBrowser(context: Context, url: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    fun tag(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    /**
     * Uses the device's time zone; the locale only affects formatting.
     */
    fun getTime(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())

    fun getPackageName(): String = MyApplication.getInstance().packageName

    /**
     * Lowercase hex, whereas AliLogProducer's Content-MD5 is uppercase.
     */
    fun md5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * 请求头: the signed-in user's token
     */
    fun getHeader(): Map<String, String> = mapOf("token" to Global.token)
}
