/*
 * Sets up JPush for the app. It creates an Android notification channel, sets SDK options,
 * registers the push token, sends alias set and delete requests, and runs a main-thread loop that
 * polls the connection state. initPush registers the token. For the main caller only, it schedules
 * startCheck ten seconds after the registration callback. startCheck then reposts itself every
 * CHECK_INTERVAL until stopCheck removes every pending callback on the shared handler.
 */
package com.velvefen.manager.utils.jpush

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import cn.jiguang.api.JCoreManager
import cn.jiguang.api.utils.JCollectionAuth
import cn.jpush.android.api.JPushInterface
import cn.jpush.android.ups.JPushUPSManager

import com.velvefen.manager.MyApplication
import com.velvefen.manager.R
import com.velvefen.manager.utils.AliLogSaveUtil
import com.velvefen.manager.utils.Global

/**
 * @describe：极光推送工具类
 */
object JpushUtils {
    var isInitialized: Boolean = false
    /**
     * Bound to the main looper, so both the polling runnable and the delayed startCheck run on the
     * UI thread.
     */
    private val  handler= Handler(Looper.getMainLooper())
    /**
     * Polling period in milliseconds, which is 30 seconds.
     */
    private const val CHECK_INTERVAL = 30000L

    // 添加定时检查推送服务的功能
    private val checkRunnable = object : Runnable {
        // The returned state is not kept. Each run only queries it and reposts itself, so the loop
        // continues until its callbacks are removed.
        override fun run() {
            // 检查推送服务状态
            JPushInterface.getConnectionState(MyApplication.instance)

            // 继续检查
            handler.postDelayed(this, CHECK_INTERVAL)
        }
    }

    fun startCheck() {
        // Removing first keeps repeated calls from stacking several loops. The first check runs at
        // once, then every 30 seconds after that.
        handler.removeCallbacks(checkRunnable)
        handler.post(checkRunnable)
    }

    fun stopCheck() {
        // This also cancels a startCheck still pending from the 10-second delay in initPush, so
        // the loop does not restart.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * 创建推送通知渠道
     */
    fun createNotificationChannel(context: Context) {
        // Notification channels exist only from Android O onward. On older versions nothing is
        // created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //获取通知栏管理类
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
            if (notificationManager != null) {
                // Channel id "1" must match the id used when posting notifications. Creating a
                // channel whose id already exists does not add a second channel, so repeated calls
                // do not duplicate it.
                val notificationChannel = NotificationChannel(
                    "1",
                    context.resources.getString(R.string.app_name),//用户可见
                    NotificationManager.IMPORTANCE_HIGH
                )
                notificationChannel.description =
                    context.resources.getString(R.string.app_name)//长一些的描述，也有提示作用
                notificationChannel.enableLights(true) //开启指示灯，如果设备有的话
                notificationChannel.lightColor = Color.RED //指示灯颜色
                // The pattern that follows alternates wait and vibrate durations in milliseconds,
                // starting with a 100 ms wait.
                notificationChannel.enableVibration(true) // 开启震动
                // 设置震动模式
                notificationChannel.vibrationPattern = longArrayOf(
                    100L,
                    200L,
                    300L,
                    400L,
                    500L,
                    400L,
                    300L,
                    200L,
                    400L
                )
                //创建通知渠道
                notificationManager.createNotificationChannel(notificationChannel)
            }
        }
    }

    /**
     * 初始化推送
     * @param context Context
     */
    fun initPush(context: Context,isMain: Boolean=false) {
        var bundle = Bundle()
        // The heartbeat setting is put in the bundle handed to JCoreManager before the token is
        // registered.
        bundle.putInt("heartbeat_interval", 30)
        JCoreManager.setSDKConfigs(context, bundle);

        //SDK debug模式 设置为true时，SDK将会输出debug级别的log，方便调试；设置为false时，SDK只会输出warning，error级别的log；请在发布前关闭debug模式。
        JPushInterface.setDebugMode(false)
        //授权SDK采集数据
        JCollectionAuth.setAuth(context, true);
        // 注册推送token
        JPushUPSManager.registerToken(
            context,
            context.getString(R.string.JPUSH_APPKEY),
            null,
            ""
        ) { result ->
            JPushInterface.resumePush(context)
            // The result is logged whatever it is. Push has already been resumed just above, so a
            // previously stopped service starts again after registration.
            AliLogSaveUtil.saveLog("JPush registerToken callback:$result")
            // 回调后启动定时检查
            if (isMain) {
                // Each registration callback with isMain queues another delayed startCheck.
                // Because startCheck removes any running loop first, they still leave only one
                // loop.
                handler.postDelayed({ startCheck() }, 10000) // 延迟10秒后开始检查
            }
        }
    }

    /**
     * Sends a set-alias request using the alias currently held in Global, passing 100 as the
     * number. If getInstance returns null, nothing is sent.
     */
    fun setAlias() {
        val tagAliasBean = TagAliasOperatorHelper.TagAliasBean()
        tagAliasBean.action = TagAliasOperatorHelper.ACTION_SET//不同的action决定是 add/delete alias/tag
        tagAliasBean.setAlias(Global.alias)
        tagAliasBean.isAliasAction = true
        TagAliasOperatorHelper.getInstance()
            ?.handleAction(MyApplication.instance, 100, tagAliasBean)

    }

    /**
     *delete alias
     */
    private fun deleteAlias() {
        // Uses the same request shape as setAlias, but with the delete action and no alias value,
        // and passes the same number, 100.
        val tagAliasBean = TagAliasOperatorHelper.TagAliasBean()
        tagAliasBean.action = TagAliasOperatorHelper.ACTION_DELETE//不同的action决定是 add/delete alias/tag
        tagAliasBean.isAliasAction = true
        TagAliasOperatorHelper.getInstance()
            ?.handleAction(MyApplication.instance, 100, tagAliasBean)
    }
}
