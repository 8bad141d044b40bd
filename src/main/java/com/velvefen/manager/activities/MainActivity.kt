/*
 * Hosts one web page in an AgentWeb WebView and gives that page native features through a
 * JavaScript bridge object registered as "evsatro". onCreate calls init(), which sets up local
 * storage, registers the bridge, restores the alias and token, syncs a cookie and then runs
 * checkNetWork(). checkNetWork() either shows an offline panel or starts an update check and loads
 * the page through initWebView(). Page script calls bridge methods for device data, storage, push
 * subscription, permissions, scanning and image saving, and native code answers by evaluating
 * named JS functions through callJs. The isMainReset flag makes WebView setup and push start run
 * at most once, so later refreshes only reload the URL.
 */
package com.velvefen.manager.activities

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.ProgressDialog
import android.app.NotificationManager
import android.app.usage.UsageStatsManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import cn.jpush.android.api.JPushInterface

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.gyf.immersionbar.ImmersionBar
import com.just.agentweb.AgentWeb
import com.just.agentweb.AgentWebConfig
import com.just.agentweb.DefaultWebClient
import com.just.agentweb.WebChromeClient
import com.just.agentweb.WebViewClient
import com.velvefen.manager.MyApplication
import com.velvefen.manager.R
import com.velvefen.manager.activities.pushSetting.PhoneSetUpActivity
import com.velvefen.manager.activities.pushSetting.PushSettingActivity
import com.velvefen.manager.databinding.ActivityWebBinding
import com.velvefen.manager.pop.PermissionNotifyPop
import com.velvefen.manager.pop.PermissionNotifyType
import com.velvefen.manager.utils.AliLogSaveUtil
import com.velvefen.manager.utils.AndroidBug5497Workaround
import com.velvefen.manager.utils.CommonUtils
import com.velvefen.manager.utils.Global
import com.velvefen.manager.utils.HttpGetUtils
import com.velvefen.manager.utils.JSONCallBack
import com.velvefen.manager.utils.NotificationSeeting
import com.velvefen.manager.utils.NotifyService
import com.velvefen.manager.utils.SharedPreferenceUtil
import com.velvefen.manager.utils.ThreadManager
import com.velvefen.manager.utils.WebLayout
import com.velvefen.manager.utils.jpush.JpushUtils
import com.kongzue.dialog.v3.BottomMenu
import com.tencent.bugly.crashreport.CrashReport
import com.yanzhenjie.permission.AndPermission
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.FileCallBack
import com.zy.devicelibrary.UtilsApp
import com.zy.devicelibrary.utils.OtherUtils

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException

import okhttp3.Call

import org.litepal.LitePal

/**
 * Activity that owns the WebView, its clients and the activity-result launchers. Both the page and
 * the native side depend on its lifecycle order.
 */
class MainActivity : AppCompatActivity() {

    private var mTitleTextView: TextView? = null

    /**
     * Built on first access, which happens in initJavaScriptInterface() during init(). It needs
     * mContainer, so it must not be touched before setContentView. Because it is lazy,
     * mWebChromeClient and mWebViewClient, which are declared further down the class, are read
     * only after the constructor has initialized every field. A failed main-frame load shows
     * layout_load_error, whose btnLoadRefresh button reloads the page.
     */
    private val mAgentWeb by lazy {
        AgentWeb.with(this)
            .setAgentWebParent(mContainer/*父容器*/, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)/*宽高参数*/)
            .closeIndicator()
            .setWebChromeClient(mWebChromeClient)
            .setWebViewClient(mWebViewClient)
            .setMainFrameErrorView(R.layout.layout_load_error, R.id.btnLoadRefresh)
            .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)
            .setWebLayout(WebLayout(this))
            .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.ASK)//打开其他应用时，弹窗咨询用户是否前往其他应用
            .interceptUnkownUrl()
            .createAgentWeb()
            .ready()
            .get()

    }

    /**
     * findViewById finds the container only after setContentView(binding.root), so the first
     * access must come after that call.
     */
    private val mContainer by lazy {
        findViewById<FrameLayout>(R.id.container)
    }

    val binding: ActivityWebBinding by lazy {
        ActivityWebBinding.inflate(layoutInflater)
    }

    private var isError = true

    inner class JavaScriptInterface(private val mAgentWeb: AgentWeb) {

        @android.webkit.JavascriptInterface
        fun getAppVersionName(): String {
            toast("getAppVersionName")
            // Must stay equal to the tvVersion label in initView().
            return "4.5.1"
        }

        @android.webkit.JavascriptInterface
        fun getPackageName(): String {
            return this@MainActivity.packageName
        }

        @android.webkit.JavascriptInterface
        fun getAppName(): String {
            return getString(R.string.app_name)
        }

        @android.webkit.JavascriptInterface
        fun getAppVersionCode(): Int {
            toast("getAppVersionCode")
            // The same number is used as the installed versionCode in getNewVersion(). Both must
            // change together on each release.
            return 451
        }

        @android.webkit.JavascriptInterface
        fun getOemFlag(): String {
            toast("getOemFlag")
            return if (TextUtils.equals(
                    getString(R.string.oem),
                    "0"
                )
            ) ""
            else {
                getString(R.string.url_updata).split("/")[3]
            }
        }

        @android.webkit.JavascriptInterface
        fun getOemId(): String {
            toast("getOemId")
            return getString(R.string.oem)
        }


        @android.webkit.JavascriptInterface
        fun requestPermission() {
            toast("requestPermission")
            // POST_NOTIFICATIONS is a runtime permission only from API 33. There it is requested
            // and the page gets the granted or denied callback with an empty JSON array. Below API
            // 33 no grant is needed, so the granted callback is sent directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                AndPermission.with(this@MainActivity).runtime()
                    .permission(Manifest.permission.POST_NOTIFICATIONS)
                    .onGranted {
                        callJs("requestPermissionGrantedCallback", arrayOf("[]")) {

                        }
                    }
                    .onDenied {
                        callJs("requestPermissionDeniedCallback", arrayOf("[]")) {

                        }
                    }
                    .start()

            } else {
                // 低版本无需申请通知权限，直接回调已授权（在主线程调用 WebView）
                runOnUiThread {
                    callJs("requestPermissionGrantedCallback", arrayOf("[]")) {

                    }
                }
            }

        }


        @android.webkit.JavascriptInterface
        fun isAgreePermission(): String {
            toast("isAgreePermission")
            val context = this@MainActivity
            val packageManager = context.packageManager
            val permissionList = mutableListOf<String>()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissionList.add(Manifest.permission.POST_NOTIFICATIONS)
            }

            for (permission in permissionList) {
                if (packageManager.checkPermission(
                        permission,
                        context.packageName
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // 只要有一个没有权限，就立即返回 "0"
                    return "0"
                }
            }


            // 检查通知是否已开启 (API 26+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                if (!notificationManager.areNotificationsEnabled()) {
                    return "0"
                }
            }

            // Repeated polling by the page is absorbed by the two-second throttle in
            // startForegroundService().
            startForegroundService()
            return "1"
        }

        @android.webkit.JavascriptInterface
        fun goSettingPermission() {
            toast("goSettingPermission")
            //跳转设置权限
            NotificationSeeting.goToSetting(this@MainActivity)
        }


        /**
         * 读取本地数据
         */
        @android.webkit.JavascriptInterface
        fun getFromStorage(key: String?): String {
            toast("getFromStorage")
            // "useJpushAlias" always reads as "1", whatever is stored. Every other key is read
            // through SharedPreferenceUtil.
            return if (TextUtils.equals(key, "useJpushAlias")) {
                return "1"
            } else {
                SharedPreferenceUtil.getString(key)
            }
        }

        /**
         * 存储在设备上
         */
        @android.webkit.JavascriptInterface
        fun putInStorage(key: String?, value: String?) {
            // Keys are shared with native code. For example, "alias" and "token" written here are
            // read back into Global by init() on the next launch.
            SharedPreferenceUtil.putString(key, value)
        }

        @android.webkit.JavascriptInterface
        fun subscribeTopics(key: String?) {
            toast("订阅:$key")
            // The alias is stored in memory and in preferences before initPush() runs. If push is
            // already initialized, init() returns early and this call only updates the stored
            // alias.
            Global.alias = key ?: ""
            SharedPreferenceUtil.putString("alias", key)
            initPush()
        }

        @android.webkit.JavascriptInterface
        fun unsubscribeTopics() {
            toast("取消订阅")
            val context = this@MainActivity
            // Stops push, deletes the alias with sequence 0 and clears the stored alias. It also
            // resets isInitialized, so the next subscribeTopics or initPush runs the full init
            // again. Global.alias keeps its value until init() reloads it from preferences.
            JPushInterface.stopPush(context)
            JPushInterface.deleteAlias(context, 0)

            SharedPreferenceUtil.putString("alias", "")
            JpushUtils.isInitialized = false

        }

        @android.webkit.JavascriptInterface
        fun presentPushSettingVC(topicArr: String) {
            toast("presentPushSettingVC")
            this@MainActivity.run {
                startActivity(Intent(this, PushSettingActivity::class.java))
            }
        }

        @android.webkit.JavascriptInterface
        fun getStatusBarHeight(): Int {
            toast("getStatusBarHeight")
            val resources = this@MainActivity.resources
            // Looks up the platform dimen by name. The result is in physical pixels, not dp, so
            // the page has to scale it by its device pixel ratio.
            val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
            return resources.getDimensionPixelSize(resourceId)
        }


        @android.webkit.JavascriptInterface
        fun cutText(text: String) {
            toast("cutText")
            val context = this@MainActivity
            //copy到粘贴板
            ContextCompat.getSystemService(
                context.applicationContext,
                ClipboardManager::class.java
            )?.setPrimaryClip(
                ClipData.newPlainText(null, text)
            )
        }

        @android.webkit.JavascriptInterface
        fun tuneUpBrowser(url: String) {
            CommonUtils.gotoBrowser(this@MainActivity, url)
        }


        @android.webkit.JavascriptInterface
        fun setStatusLight() {
            // statusBarDarkFont(false) gives light status-bar icons for a dark page header.
            // setStatusDark does the opposite. Both run on the UI thread because the bridge thread
            // cannot touch windows.
            runOnUiThread { ImmersionBar.with(this@MainActivity).statusBarDarkFont(false).init() }
        }

        @android.webkit.JavascriptInterface
        fun setStatusDark() {
            runOnUiThread { ImmersionBar.with(this@MainActivity).statusBarDarkFont(true).init() }
        }

        /**
         * 请求权限
         */
        @android.webkit.JavascriptInterface
        fun requestAndroidPermission(list: Array<String>) {
            // The page passes permission names, and the granted or denied names come back as a
            // JSON array literal. For example, granting CAMERA evaluates
            // requestPermissionGrantedCallback(["android.permission.CAMERA"]).
            AndPermission.with(this@MainActivity).runtime()
                .permission(list)
                .onGranted { permissions ->
                    callJs(
                        "requestPermissionGrantedCallback",
                        arrayOf(JSON.toJSONString(permissions))
                    ) {

                    }
                }
                .onDenied { permissions ->
                    callJs(
                        "requestPermissionDeniedCallback",
                        arrayOf(JSON.toJSONString(permissions))
                    ) {

                    }
                }
                .start()
        }


        @android.webkit.JavascriptInterface
        fun initSdk() {
            //初始化
            try {
                // Any exception is printed and swallowed, so the page's call always returns
                // normally.
                UtilsApp.init(MyApplication.instance)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        @android.webkit.JavascriptInterface
        fun initPush() {
            init()
        }

        @android.webkit.JavascriptInterface
        fun getAndroidVersion(): Int {
            return Build.VERSION.SDK_INT
        }

        /**
         * isInitialized is set synchronously at the end, before the pool task finishes, so a
         * second call returns early even while the first setup is still running. Inside the task,
         * the crash reporter is chosen by the oem flag and the notification channel is created
         * before push init. The alias is set on the main looper after a fixed 10000 ms delay, not
         * on a completion signal.
         */
        private fun init() {
            if (JpushUtils.isInitialized) return
            val context = this@MainActivity
            ThreadManager.getThreadPollProxy().execute {
                if (context.getString(R.string.oem) == "0") {
                    CrashReport.initCrashReport(
                        context,
                        "YOUR_BUGLY_APP_ID_1",
                        false
                    )
                } else {
                    CrashReport.initCrashReport(
                        context,
                        "YOUR_BUGLY_APP_ID_2",
                        false
                    )
                }
                JpushUtils.createNotificationChannel(context)
                JpushUtils.initPush(context, true)
            }

            runOnUiThread {
                Handler(Looper.getMainLooper()).postDelayed(
                    {
                        JpushUtils.setAlias()
                    },
                    10000
                )
            }
            JpushUtils.isInitialized = true
        }

        /**
         * Kept per JavaScriptInterface instance. initJavaScriptInterface() and initWebView() each
         * create their own instance, so each one throttles separately.
         */
        private var lastServiceStartTime = 0L

        /**
         * 打开前台通知
         */
        @android.webkit.JavascriptInterface
        fun startForegroundService() {
            val currentTime = System.currentTimeMillis()
            // Example: a call at t=1000 stores 1000. A call at t=2500 differs by 1500, which is
            // under 2000, so it returns. A call at t=3000 differs by 2000 and starts the service
            // again.
            if (currentTime - lastServiceStartTime < 2000) {
                return
            }
            lastServiceStartTime = currentTime
            toast("startForegroundService")
            //前台服务
            val intent = Intent(this@MainActivity.applicationContext, NotifyService::class.java)
            //判断版本
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 the platform requires a service started this way to call
                // startForeground within a few seconds of starting.
                this@MainActivity.startForegroundService(intent)
            } else {
                this@MainActivity.startService(intent)
            }
        }


        /**
         * 扫码
         */
        @android.webkit.JavascriptInterface
        fun TwodimensionalCodeScan(js: String) {
            this@MainActivity.run {
                // On grant, the script is kept in jscanShu for setScanner(). A script containing
                // "shop_pay" opens ReceiptScanActivity with everything from "￥" onward, so
                // "shop_pay￥12.50" passes "￥12.50". A script without "￥" makes indexOf return -1,
                // and substring then throws. There is no onDenied handler, so a denied request
                // sends nothing back to the page.
                AndPermission.with(this).runtime()
                    .permission(Manifest.permission.CAMERA)
                    .onGranted {
                        jscanShu = js
                        val intent= if (js.contains("shop_pay")){
                            //打开小票扫码
                            Intent(this,ReceiptScanActivity::class.java).apply {
                              putExtra("shop_pay",js.substring(js.indexOf("￥")))
                            }

                        }else Intent(this, ScanActivity::class.java)
                        myOnActivityResult.launch(intent)
                    }
                    .start()
            }
        }


        /**
         * 退出app
         */
        @android.webkit.JavascriptInterface
        fun exitApp() {
            toast("exitApp")
            this@MainActivity.finish()
        }

        //获取主色调
        @android.webkit.JavascriptInterface
        fun getColorPrimary(): String {
            val context = this@MainActivity
            // The 0xFFFFFF mask drops the alpha byte before formatting six hex digits. For
            // example, 0xFF3366CC becomes 0x3366CC and then "#3366CC". The method returns
            // JSON-shaped text, not an object.
            return """{
                    "themeColor": "${String.format("#%06X",0xFFFFFF and context.resources.getColor(R.color.colorAccent))}",
                    "startColor": "${String.format("#%06X",0xFFFFFF and context.resources.getColor(R.color.startColor))}",
                    "endColor": "${String.format("#%06X",0xFFFFFF and context.resources.getColor(R.color.endColor))}"
                }"""
        }

        @android.webkit.JavascriptInterface
        fun getDeviceInfo(): String {
            //获取设备id
            var deviceId = SharedPreferenceUtil.getString(SharedPreferenceUtil.DEVICE_ID)
            // The device id is cached in preferences after the first successful lookup. If the
            // lookup throws, "" is returned and nothing is cached, so the next call tries again.
            // The result looks like {"name":brand,"model":model,"uuid":id}, and the key order
            // follows the HashMap.
            if (deviceId.isEmpty()) {
                deviceId = try {
                    OtherUtils.getDeviceid().apply {
                        SharedPreferenceUtil.putString(SharedPreferenceUtil.DEVICE_ID, this)
                    }
                } catch (e: Exception) {
                    ""
                }

            }
            toast("deviceId=$deviceId")
            return JSON.toJSONString(
                hashMapOf(
                    "name" to android.os.Build.BRAND,
                    "model" to android.os.Build.MODEL,
                    "uuid" to deviceId
                )
            )
        }


        /**
         * Arguments are joined with commas verbatim, so each one must already be a valid JS
         * literal. For example, arrayOf("[]") yields requestPermissionGrantedCallback([]). The
         * leading "javascript:" is parsed by the JS engine as a statement label, so the call still
         * runs. evaluateJavascript must be called on the main thread.
         */
        private fun callJs(
            function: String,
            args: Array<String>,
            callback: ValueCallback<String>
        ) {
            mAgentWeb.webCreator.webView.run {
                evaluateJavascript(
                    "javascript:$function(${
                        args.joinToString(",")
                    })",
                    callback
                )
            }
        }

        //图片下载
        @android.webkit.JavascriptInterface
        fun imageDownload(imageUrl: String) {
            this@MainActivity.run {
                // The file is downloaded into externalCacheDir under a timestamp name. Download
                // errors are ignored, so the page gets no signal on failure.
                runOnUiThread {
                    OkHttpUtils.get().url(imageUrl).build().execute(object : FileCallBack(
                        externalCacheDir!!.absolutePath,
                        "${System.currentTimeMillis()}.jpg"
                    ) {
                        override fun onError(call: Call, e: Exception, id: Int) {

                        }

                        override fun inProgress(progress: Float, total: Long, id: Int) {

                        }

                        override fun onResponse(response: File, id: Int) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                // The values label lets the nested blocks refer to this
                                // ContentValues while the receiver is contentResolver.
                                ContentValues().apply values@{//内容提供者，把文件写入相册 这个文件的uri
                                    put(
                                        MediaStore.Images.Media.DISPLAY_NAME,
                                        "${System.currentTimeMillis()}.jpg"
                                    )
                                    put(
                                        MediaStore.Images.Media.MIME_TYPE,
                                        "image/jpeg"
                                    )
                                    put(
                                        MediaStore.Images.Media.RELATIVE_PATH,
                                        Environment.DIRECTORY_PICTURES
                                    )
                                    // IS_PENDING 1 hides the new row from other apps until its
                                    // bytes are written.
                                    put(MediaStore.Images.Media.IS_PENDING, 1)
                                    contentResolver.apply {

                                        //获取相册的uri
                                        val uri = insert(
                                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                            this@values
                                        )
                                        //将文件写入相册
                                        try {
                                            val outputStream = openOutputStream(uri!!)
                                            outputStream?.write(getFileBytes(response))
                                            outputStream!!.close()
                                            //使相册立即更新
                                            clear()
                                            // ContentResolver has no clear or put, so these
                                            // resolve to the outer ContentValues. After clear(),
                                            // the update changes only IS_PENDING to 0, which
                                            // publishes the image to the gallery.
                                            put(MediaStore.Images.Media.IS_PENDING, 0)
                                            update(uri, this@values, null, null)
                                            Toast.makeText(
                                                this@run, "已保存到系统相册",
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        } catch (e: IOException) {
                                            e.printStackTrace()
                                        }
                                    }

                                }

                            } else {
                                // Below Q, the cached file is moved into the public Pictures
                                // directory under the same name, replacing any file already there.
                                // insertImage then registers it with a timestamp title and a
                                // description built from the app name.
                                val f = File(
                                    Environment.getExternalStoragePublicDirectory(
                                        Environment.DIRECTORY_PICTURES
                                    ), response.name
                                )
                                if (f.exists()) {
                                    f.delete()
                                }
                                response.renameTo(f)
                                try {
                                    MediaStore.Images.Media.insertImage(
                                        this@run.contentResolver,
                                        f.absolutePath,
                                        System.currentTimeMillis().toString(),
                                        getString(R.string.app_name) + "保存的图片"
                                    )
                                    Toast.makeText(this@run, "已保存到系统相册", Toast.LENGTH_SHORT).show()
                                } catch (e: FileNotFoundException) {
                                    // Rethrown unchecked on the download callback.
                                    throw RuntimeException(e)
                                }


                            }
                        }
                    })
                }
            }


        }

        private fun toast(msg: String) {
            // Only logs at debug level. Nothing is shown on screen.
            Log.d("MainActivity", msg)
        }
    }

    internal fun getFileBytes(file: File): ByteArray {
        // Reads the whole file into one array whose size comes from file.length().
        val bt = ByteArray(file.length().toInt())
        val fis = FileInputStream(file)
        fis.read(bt)
        fis.close()
        return bt
    }


    /**
     * setContentView must run before init(), because init() first touches mAgentWeb, which needs
     * the container view.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ImmersionBar.with(this).init()

        setContentView(binding.root)

        init()

    }


    private fun initBackgroundRestricted() {
        // From API 30, a background-restricted app is offered a dialog that opens its app-details
        // settings. Otherwise the standby bucket is logged and compared with 5, and any other
        // bucket shows a similar prompt.
        val am = getSystemService(ActivityManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // 检查是否被后台限制 (R版本以上)
            val isRestricted = am.isBackgroundRestricted
            if (isRestricted) {
                AlertDialog.Builder(this).apply {
                    setTitle("提示")
                    setMessage("您的手机已开启后台限制，为了保证您后台正常使用，请请在电池管理里面关闭后台限制")
                    setPositiveButton("确定") { _, _ ->
                        val intent = Intent()
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        intent.setData(Uri.fromParts("package", packageName, null))
                        startActivity(intent)
                    }
                    setNegativeButton("取消") { dialog, _ ->
                        dialog.dismiss()
                    }
                    show()
                }
            } else {
                val usageStatsManager = getSystemService(UsageStatsManager::class.java)
                // 检查应用待机分组
                val bucket = usageStatsManager.getAppStandbyBucket()
                Log.d("MainActivity", "bucket:$bucket")
                // 不在豁免分组(5)时提示
                if (bucket != 5) {
                    //设置
                    AlertDialog.Builder(this).apply {
                        setTitle("提示")
                        setMessage("您的手机已开启后台限制，为了保证您的正常使用，请在电池管理里面关闭后台限制")
                        setPositiveButton("确定") { _, _ ->
                            val intent = Intent()
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            intent.setData(Uri.fromParts("package", packageName, null))
                            startActivity(intent)
                        }
                        setNegativeButton("取消") { dialog, _ ->
                            dialog.dismiss()
                        }
                        show()
                    }
                }
            }
        }

    }

    /**
     * The order matters. Registering the bridge creates the WebView. Preferences must be ready
     * before Global reads them and before the page can call storage methods. The canary_o2o cookie
     * is synced for the page URL before the first load.
     */
    private fun init() {
        //litepal
        LitePal.initialize(applicationContext)
        //js回调初始化
        initJavaScriptInterface()
        //不被回收的变量
        SharedPreferenceUtil.init(applicationContext)
        Global.alias = SharedPreferenceUtil.getString("alias")
        Global.token = SharedPreferenceUtil.getString("token")
        //判断是否重置webview
        isMainReset = intent.getBooleanExtra("ismainreset", false)
        //同步cookie
        AgentWebConfig.syncCookie(getUrl(), "canary_o2o=${SharedPreferenceUtil.getString("canary_o2o")}")

        initView()

        // Lets pages in this WebView set and send third-party cookies.
        CookieManager.getInstance()
            .setAcceptThirdPartyCookies(mAgentWeb.webCreator.webView, true)
        CookieManager.getInstance().setAcceptCookie(true)
        //高版本允许file访问
        try {
            mAgentWeb.webCreator.webView.settings.apply {
                setAllowFileAccessFromFileURLs(true)
            }
        } catch (e: Exception) {

        }

        checkNetWork()
    }

    /**
     * The refresh button on the offline panel reruns the whole network check.
     */
    private fun initView() {
        binding.network.btnRefresh.setOnClickListener {
            checkNetWork()
        }
        binding.tvVersion.text = "版本号:4.5.1"


    }

    /**
     * The raw script from the last scan request. setScanner() passes it back unquoted as the
     * second argument, so it must be a valid JS expression.
     */
    var jscanShu = ""
    /**
     * There are three cases. If isMainReset is set, the offline panel is hidden and the page is
     * reloaded. If it is not set and the device is offline, the panel is shown. If it is not set
     * and the device is online, the async update check starts and initWebView() runs, which sets
     * isMainReset so later refreshes only reload.
     */
    private fun checkNetWork() {
        isError = false
        if (isMainReset) {
            binding.network.llNetError.visibility = View.GONE
            loadUrl()
        } else {
            if (!HttpGetUtils.isOpenNetwork(applicationContext)) {
                binding.network.llNetError.visibility = View.VISIBLE
            } else {
                binding.network.llNetError.visibility = View.GONE
                getNewVersion()
                initWebView()
            }
        }
    }

    private fun getNewVersion() {
        // Responses are tagged with StartActivity's class for OkHttpUtils grouping. With oem "0"
        // the fields sit under "data"; otherwise they are at the top level. fastjson's getIntValue
        // gives 0 for a missing key. So versionCode 452 opens the update dialog, while 451 or a
        // missing key goes to launchMainActivity().
        OkHttpUtils.get().url(getString(R.string.url_updata))
            .tag(StartActivity::class.java)
            .build()
            .execute(object : JSONCallBack() {
                override fun onError(call: Call, e: Exception, id: Int) {
                    launchMainActivity()
                }

                override fun onResponse(response: JSONObject?, id: Int) {
                    if (response == null) {
                        launchMainActivity()
                        return
                    }

                    var data: JSONObject? = response
                    if (getString(R.string.oem) == "0") {
                        data = response.getJSONObject("data")
                    }
                    if (data != null) {
                        if (data.getIntValue("versionCode") > 451) {
                            //更新
                            showUpdate(data)
                        } else {
                            launchMainActivity()
                        }
                    } else {
                        launchMainActivity()
                    }
                }
            })
    }

    /**
     * A single dialog instance is reused by every download in this activity.
     */
    private val progressDialog by lazy { ProgressDialog(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT) }

    private fun createProgressDialog() {
        progressDialog.apply {
            max = 100
            setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            setTitle("app升级下载")
            progress = -progress
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            setIcon(R.mipmap.ic_launcher)
            setMessage("下载中，请稍后...")
            show()
        }

    }

    /**
     * The APK always saves to the same name in filesDir, overwriting any earlier copy. The
     * progress fraction is scaled to 0..100, so 0.37 shows 37. If the download or the install
     * hand-off fails, the URL is opened with ACTION_VIEW and the activity finishes.
     */
    private fun downApkInApp(url: String) {
        createProgressDialog()
        val call = OkHttpUtils.get().url(url).build()
        call.execute(object : FileCallBack(filesDir.absolutePath, "keloopshopmanager.apk") {
            override fun inProgress(progress: Float, total: Long, id: Int) {
                progressDialog.progress = (100 * progress).toInt()
            }

            override fun onError(call: Call, e: Exception, id: Int) {
                CommonUtils.toast("下载失败")
                val uri = Uri.parse(url)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
                finish()
            }

            override fun onResponse(response: File, id: Int) {
                progressDialog.dismiss()
                try {
                    AndPermission.with(this@MainActivity).install()
                        .file(response)
                        .start()

                } catch (e: Exception) {
                    e.printStackTrace()
                    CommonUtils.toast("安装失败")
                    val uri = Uri.parse(url)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    startActivity(intent)
                    finish()
                }
            }
        })
    }

    private fun showUpdate(data: JSONObject) {
        // The check arrives asynchronously, so this guard keeps the dialog from being shown on an
        // activity that is closing.
        if (isFinishing || isDestroyed) return
        val builder = AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
            .setTitle("检测到新版本")
        if (!TextUtils.isEmpty(data.getString("description"))) {
            builder.setMessage(
                """
                    
                    更新内容如下:
                    ${data.getString("description")}
                    
                """.trimIndent()
            )
        }

        // Upgrade downloads downUrl. Cancel, or dismissing with back since the dialog stays
        // cancelable, goes to launchMainActivity().
        builder.setPositiveButton("升级") { dialogInterface, i ->
            downApkInApp(data.getString("downUrl"))
        }
            .setNegativeButton("取消") { dialogInterface, i ->
                launchMainActivity()
            }
            .setOnCancelListener {
                launchMainActivity()
            }
            .show()
    }

    private fun launchMainActivity() {
    }

    var isMainReset = false
    /**
     * Runs once, guarded by isMainReset. A separate bridge instance applies dark status-bar icons
     * and starts push only when an alias was restored. The settings allow mixed content, skip the
     * cache and enable DOM storage. The user agent gets the suffix "/APPBT_ANDROID", which the
     * page can detect. Because of the guard, the suffix is appended only once.
     */
    private fun initWebView() {
        //判断是否重置webview
        if (isMainReset) return
        JavaScriptInterface(mAgentWeb).apply {
            setStatusDark()
            if (!TextUtils.isEmpty(Global.alias)) {
                initPush()
            }
        }

        mAgentWeb.agentWebSettings.webSettings.apply {
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            cacheMode = WebSettings.LOAD_NO_CACHE
            domStorageEnabled = true
            userAgentString = "$userAgentString /APPBT_ANDROID"
        }
        // Set before the load, so a refresh during loading takes the reload-only path.
        isMainReset = true
        AndroidBug5497Workaround.assistActivity(this)
        loadUrl()
    }

    fun loadUrl() {
        mAgentWeb.urlLoader.loadUrl(getUrl())
    }


    /**
     * which 0 asks for camera and which 1 for storage. Any other value does nothing, and the
     * callback never runs. An explanatory pop is shown above the system dialog and dismissed
     * either way. The callback runs on both grant and denial, so callers must check the permission
     * themselves, as the camera branch does.
     */
    private fun requestPermission(
        which: Int,
        callback: () -> Unit
    ) {
        when (which) {
            0 -> {
                PermissionNotifyPop.show(this, PermissionNotifyType.CAMERA)
                AndPermission.with(this).runtime().permission(Manifest.permission.CAMERA)
                    .onGranted {
                        PermissionNotifyPop.dismiss()
                        callback()
                    }.onDenied {
                        PermissionNotifyPop.dismiss()
                        callback()
                    }
                    .start()
            }

            1 -> {
                PermissionNotifyPop.show(this, PermissionNotifyType.STORAGE)
                AndPermission.with(this).runtime()
                    .permission(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                    .onGranted {
                        PermissionNotifyPop.dismiss()
                        callback.invoke()
                    }.onDenied {
                        callback.invoke()
                        PermissionNotifyPop.dismiss()
                    }
                    .start()
            }
        }
    }


    private val mWebViewClient = object : WebViewClient() {
        // Main-frame http or https links to a host other than the index URL's host open in the
        // external browser, and true stops the WebView from loading them. startsWith("http")
        // covers both schemes. Same-host pages, subframes and other schemes go to AgentWeb's
        // default handling.
        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest
        ): Boolean {
            // 其他网站的网页交给浏览器打开，不带 evsatro 接口
            if (request.isForMainFrame && request.url.scheme?.startsWith("http") == true
                && request.url.host != Uri.parse(getUrl()).host
            ) {
                CommonUtils.gotoBrowser(this@MainActivity, request.url.toString())
                return true
            }
            return super.shouldOverrideUrlLoading(view, request)
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            Log.i("Info", "BaseWebActivity onPageStarted")

        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            Log.i("Info", "BaseWebActivity onPageFinished")
            // Hides mainLayout after every finished load, error pages included.
            binding.mainLayout.visibility = View.GONE
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            // This overload fires for failed subresources as well as the main frame. Each failure
            // is saved through AliLogSaveUtil with the view's current URL.
            val str = "加载失败url:${view?.url ?: ""} des:${error?.description?.toString() ?: ""}"
            AliLogSaveUtil.saveLog(str)
            Log.i("MainActivity", "onReceivedError:$str")
            super.onReceivedError(view, request, error)
        }


        override fun onRenderProcessGone(
            view: WebView,
            detail: RenderProcessGoneDetail?
        ): Boolean {
            val str = "加载崩溃url:${view.url ?: ""}"
            AliLogSaveUtil.saveLog(str)
            Log.i("MainActivity", "onRenderProcessGone:${view.url}")
            // From API 27, the activity is recreated with a new WebView, and true tells the system
            // the crash was handled, so the app is not killed. recreate keeps the same intent, so
            // startup follows the same path again.
            return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                // 重建页面，用新的 WebView 重新加载
                recreate()
                true
            } else {
                super.onRenderProcessGone(view, detail)
            }
        }
    }

    private val mWebChromeClient = object : WebChromeClient() {
        override fun onReceivedTitle(view: WebView, title: String) {
            super.onReceivedTitle(view, title)
            mTitleTextView?.text = title
        }


        override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
            // Level names come from ConsoleMessage.MessageLevel and map onto the matching Log
            // priority, with unknown names logged at verbose level.
            val consoleMessageText = consoleMessage?.message() ?: return super.onConsoleMessage(
                consoleMessage
            )
            val level = consoleMessage?.messageLevel()?.name ?: return super.onConsoleMessage(
                consoleMessage
            )
            val msg = "$level:$consoleMessageText"
            when (level) {
                "TIP" -> Log.i("consoleMessage", msg)
                "LOG" -> Log.v("consoleMessage", msg)
                "WARNING" -> Log.w("consoleMessage", msg)
                "ERROR" -> Log.e("consoleMessage", msg)
                "DEBUG" -> Log.d("consoleMessage", msg)
                else -> Log.v("consoleMessage", msg)
            }
            return super.onConsoleMessage(consoleMessage)
        }

        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            // Returning true means this code owns filePathCallback, and every path must call
            // onReceiveValue once, with null for no selection. The menu index doubles as the
            // requestPermission selector: 0 for camera, 1 for storage.
            BottomMenu
                .show(this@MainActivity, arrayOf("拍照", "相册")) { text, index ->
                    when (index) {
                        0 -> {
                            requestPermission(index) {
                                // 未授予相机权限时不能拍照，告诉网页没有选择
                                if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA)
                                    != PackageManager.PERMISSION_GRANTED
                                ) {
                                    filePathCallback?.onReceiveValue(null)
                                    return@requestPermission
                                }
                                // 拍照后把图片回传给网页
                                lateinit var launcher: ActivityResultLauncher<Void?>
                                // Registering through activityResultRegistry works after onCreate,
                                // unlike registerForActivityResult. Unregistering inside the
                                // result frees the "photo" key so the next chooser can register it
                                // again. TakePicturePreview returns only a small bitmap. It is
                                // written as a JPEG at quality 100 into cacheDir and handed over
                                // as a file URI.
                                launcher = activityResultRegistry.register(
                                    "photo",
                                    ActivityResultContracts.TakePicturePreview()
                                ) { bitmap ->
                                    launcher.unregister()
                                    if (bitmap == null) {
                                        filePathCallback?.onReceiveValue(null)
                                    } else {
                                        val file = File(cacheDir, "${System.currentTimeMillis()}.jpg")
                                        file.outputStream().use {
                                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
                                        }
                                        filePathCallback?.onReceiveValue(arrayOf(Uri.fromFile(file)))
                                    }
                                }
                                launcher.launch(null)
                            }
                        }
                        1 -> {
                            requestPermission(index) {
                                // 从相册选择后把图片回传给网页
                                lateinit var launcher: ActivityResultLauncher<String>
                                launcher = activityResultRegistry.register(
                                    "album",
                                    ActivityResultContracts.GetContent()
                                ) { uri ->
                                    launcher.unregister()
                                    filePathCallback?.onReceiveValue(uri?.let { arrayOf(it) })
                                }
                                launcher.launch("image/*")
                            }
                        }
                    }
                }
                .setCancelable(false)
                .setOnCancelButtonClickListener { dialog, _ ->
                    filePathCallback?.onReceiveValue(null)
                    false
                }
            return true
        }

    }

    /**
     * Registered as a field initializer, so registration happens before the activity reaches
     * STARTED, as the Activity Result API requires. Only RESULT_OK forwards the scan_result extra.
     */
    private val myOnActivityResult: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK) {
                setScanner(it.data?.getStringExtra("scan_result") ?: "")
            }
        }


    private fun getUrl(): String {
        return getString(R.string.url_index)
    }


    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // The back key is always consumed, and the page decides through backCallBack().
            // evaluateJavascript returns the result as JSON text. "true" or "null" finishes the
            // activity, while, for example, "false" keeps it open so the page can handle back
            // itself.
            callJs("backCallBack", arrayOf("")) {
                // 页面没有回答（未加载或未定义 backCallBack）时也退出
                if (it == "true" || it == "null") {
                    finish()
                }
            }
            return true
        }
        return super.onKeyDown(keyCode, event)

    }

    override fun onPause() {
        // The WebView pauses before the activity's onPause. On resume it restarts before
        // super.onResume.
        mAgentWeb.webLifeCycle.onPause()
        super.onPause()

    }

    override fun onResume() {
        mAgentWeb.webLifeCycle.onResume()
        super.onResume()
    }

    private fun chickTime() {
        //是否断网
        if (SharedPreferenceUtil.getBoolean(SharedPreferenceUtil.IS_UN_NET, false)) {
            SharedPreferenceUtil.putBoolean(SharedPreferenceUtil.IS_UN_NET, false)
            AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("后台网络异常，请保证网络畅通，若网络正常，请检测手机是否开启了省电模式、是否安装了流量管理软件、是否设置了自动清理内存等")
                .setPositiveButton("忽略") { dialog, _ ->
                    dialog.dismiss()
                }
                .setNegativeButton("如何设置") { _, _ ->
                    startActivity(Intent(this, PhoneSetUpActivity::class.java))
                }
                .setCancelable(false)
                .show()
            return
        }
    }

    private fun setScanner(scanner: String) {
        // The scan value is JSON-quoted, so abc becomes "abc", while jscanShu is inserted raw. A
        // result of abc therefore runs appback.setCodeScanValue("abc",<stored script>).
        callJs("appback.setCodeScanValue", arrayOf(JSON.toJSONString(scanner), jscanShu)) {

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the push check, then lets AgentWeb tear down its WebView.
        JpushUtils.stopCheck()
        mAgentWeb.webLifeCycle.onDestroy()
    }

    private fun initJavaScriptInterface() {
        // Page script reaches these methods as window.evsatro.<method>().
        mAgentWeb.jsInterfaceHolder.addJavaObject("evsatro", JavaScriptInterface(mAgentWeb))
    }

    /**
     * Same call format as the bridge's private helper. It is used from main-thread paths such as
     * the back key and the scan result.
     */
    fun callJs(
        function: String,
        args: Array<String>,
        callback: ValueCallback<String>
    ) {
        mAgentWeb.webCreator.webView.run {
            evaluateJavascript(
                "javascript:$function(${args.joinToString(",")})",
                callback
            )
        }
    }
}
