/*
 * Hosts the app's web front end in a WebView and connects its scripts to native features. onCreate
 * inflates the binding and calls init, which registers a JavaScriptInterface as "evsatro",
 * restores the stored alias and token, sets a cookie and runs checkNetWork. checkNetWork either
 * shows the offline panel or checks for an update and runs initWebView, which configures the
 * WebView once and calls loadUrl. The page calls the interface for device data, storage, push
 * subscription, permissions, scanning and image saving, and native code answers through callJs.
 * The clients route links out of the app, log slow or failed loads, recover from renderer loss and
 * answer file inputs; isMainReset is the shared flag that keeps the one-time setup from repeating.
 */
package com.velvefen.manager.activities

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.NotificationManager
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieSyncManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.bumptech.glide.Glide
import com.gyf.immersionbar.ImmersionBar
import com.velvefen.manager.MyApplication
import com.velvefen.manager.R
import com.velvefen.manager.activities.pushSetting.PushSettingActivity
import com.velvefen.manager.databinding.ActivityWebViewBinding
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
import com.velvefen.manager.utils.jpush.JpushUtils
import com.kongzue.dialog.v3.BottomMenu
import com.luck.lib.camerax.SimpleCameraX
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.luck.picture.lib.utils.SandboxTransformUtils
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.smtt.export.external.interfaces.ConsoleMessage
import com.tencent.smtt.export.external.interfaces.WebResourceError
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.sdk.CookieManager
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import com.yanzhenjie.permission.AndPermission
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.FileCallBack
import com.zy.devicelibrary.UtilsApp
import com.zy.devicelibrary.utils.OtherUtils

import cn.jpush.android.api.JPushInterface

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.OutputStream

import okhttp3.Call

import org.litepal.LitePal

 class WebViewActivity : AppCompatActivity() {

    private var isError = true

    /**
     * Counts renderer losses handled in onRenderProcessGone. The loss seen at counts 0, 1 and 2
     * reloads the page; from the fourth loss on only a toast is shown. Nothing shown here resets
     * it.
     */
    private var crashCount = 0
    /**
     * Read from resources on every access. It serves as the start page, the cookie target in init
     * and the host that shouldOverrideUrlLoading compares links against.
     */
    private val url: String
         get() = getString(R.string.url_index)


     /**
      * True when the launching Intent carries "ismainreset" or once initWebView has finished.
      * While true, checkNetWork skips the network test and the update check, and initWebView
      * returns at once, so the WebView settings and clients are applied only once.
      */
     var isMainReset = false

     /**
      * ImmersionBar is set up before setContentView; setContentView is the first access to the
      * lazy binding, so the layout is inflated here.
      */
     override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this).init()
        setContentView(binding.root)
        init()
    }

    fun init() {
        // LitePal is initialized before any other setup in this method.
        LitePal.initialize(applicationContext)

        // Registered before any page is loaded, so the object is already present when loadUrl
        // runs. Page scripts reach it under the name "evsatro".
        binding.webView.addJavascriptInterface(JavaScriptInterface(), "evsatro");
        // Must come before every SharedPreferenceUtil read below, including the cookie value and
        // the stored alias and token.
        SharedPreferenceUtil.init(applicationContext)
        Global.alias = SharedPreferenceUtil.getString("alias")
        Global.token = SharedPreferenceUtil.getString("token")

        isMainReset = intent.getBooleanExtra("ismainreset", false)
        // Sets "canary_o2o=" plus the stored value on the start URL before the first load, so the
        // first request can already carry it.
        syncCookie(url, "canary_o2o=" + SharedPreferenceUtil.getString("canary_o2o"))
        CookieManager.getInstance().setAcceptThirdPartyCookies(binding.webView, true)
        CookieManager.getInstance().setAcceptCookie(true);
        // Any exception from this setting is swallowed so that the rest of init still runs.
        try {
            binding.webView.settings.setAllowFileAccessFromFileURLs(true)
        } catch (e: Exception) {
        }
        // The retry button on the offline panel runs the same check again, so a user can recover
        // without restarting the activity.
        binding.network.btnRefresh.setOnClickListener { checkNetWork() }
        checkNetWork()
    }


    inner class JavaScriptInterface {



        /**
         * Builds "javascript:fn(a,b)" by joining args with commas and no quoting, so each arg must
         * already be a JavaScript literal. For example, arrayOf("[]") produces
         * requestPermissionGrantedCallback([]).
         */
        private fun callJs(function: String, args: Array<String>, callback: com.tencent.smtt.sdk.ValueCallback<String>){
            binding.webView.evaluateJavascript(
                "javascript:$function(${args.joinToString(",")})",
                callback)
        }

        /**
         * Shows nothing on screen. It only writes msg to the error log under the tag
         * "WebviewActivity".
         */
        private fun toast(msg: String){
            Log.e("WebviewActivity",msg)
        }

        /**
         * Per instance, so the registered bridge and the instance created in initWebView each
         * throttle separately.
         */
        private var lastServiceStartTime: Long = 0;

        /**
         * Guarded by JpushUtils.isInitialized, so repeated initPush or subscribeTopics calls do
         * nothing until unsubscribeTopics clears the flag. The flag is set before the pool task is
         * queued, so a second call made while the task is still running returns early.
         */
        private fun init(){
            if(JpushUtils.isInitialized){
                return
            }
            JpushUtils.isInitialized = true
            // Crash reporting, the notification channel and push setup run on a pool thread, off
            // the caller's thread.
            ThreadManager.getThreadPollProxy().execute {
                CrashReport.initCrashReport(this@WebViewActivity, "BUGLY_APP_ID", false)
                JpushUtils.createNotificationChannel(this@WebViewActivity)
                JpushUtils.initPush(this@WebViewActivity, true)
            }
            // setAlias runs 10000 ms later on the main looper. Nothing here waits for the pool
            // task to finish first.
            runOnUiThread {
                Handler(Looper.getMainLooper()).postDelayed({
                    JpushUtils.setAlias()
                }, 10000)
            }
            JpushUtils.isInitialized = true
        }

        @JavascriptInterface
        fun getAppVersionName(): String{
            toast("getAppVersionName")
            return "4.5.1"
        }

        @JavascriptInterface
        fun getPackageName(): String{
            return packageName
        }

        @JavascriptInterface
        fun getAppName(): String{
            return getString(R.string.app_name)
        }

        @JavascriptInterface
        fun getAppVersionCode(): Int{
            toast("getAppVersionCode")
            return 451
        }

        @JavascriptInterface
        fun getOemFlag(): String{
            toast("getOemFlag")
            if (TextUtils.equals(getString(R.string.oem), "0")){
                return ""
            }else{
                return getString(R.string.url_updata).split("/")[3]
            }
        }

        @JavascriptInterface
        fun getOemId(): String{
            toast("getOemId")
            return getString(R.string.oem)
        }

        @JavascriptInterface
        fun requestPermission(){
            toast("requestPermission")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                AndPermission.with(this@WebViewActivity)
                    .runtime()
                    .permission(Manifest.permission.POST_NOTIFICATIONS)
                    .onGranted{
                        callJs("requestPermissionGrantedCallback",arrayOf("[]")){}
                    }
                    .onDenied {
                        callJs("requestPermissionDeniedCallback",arrayOf("[]")){}
                    }
                    .start()
            }else{
                // 在主线程调用 WebView
                runOnUiThread { callJs("requestPermissionGrantedCallback",arrayOf("[]")){} }
            }
        }
        @JavascriptInterface
        fun isAgreePermission(): String{
            toast("isAgreePermission")
            val pkg = packageManager
            val permissions = java.util.ArrayList<String>()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissions.add(Manifest.permission.POST_NOTIFICATIONS)
            }
            for(permission in permissions){
                if(pkg.checkPermission(permission, packageName)!= PackageManager.PERMISSION_GRANTED){
                    return "0"
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                if (!notificationManager.areNotificationsEnabled()) {
                    return "0"
                }
            }

            startForegroundService()
            return "1"
        }

        @JavascriptInterface
        fun goSettingPermission(){
            toast("goSettingPermission")
            NotificationSeeting.goToSetting(this@WebViewActivity)
        }

        @JavascriptInterface
        fun getFromStorage(key: String?): String?{
            toast("getFromStorage")
            if(TextUtils.equals(key,"useJpushAlias")){
                return "1"
            }
            return SharedPreferenceUtil.getString(key)
        }

        @JavascriptInterface
        fun putInStorage(key: String?, value: String?){
            SharedPreferenceUtil.putString(key,value)
        }

        @JavascriptInterface
        fun subscribeTopics(key: String?){
            toast("订阅:$key")
            Global.alias = key ?: ""
            SharedPreferenceUtil.putString("alias", key);
            initPush()
        }

        @JavascriptInterface
        fun unsubscribeTopics(){
            toast("取消订阅")
            JPushInterface.stopPush(this@WebViewActivity);
            JPushInterface.deleteAlias(this@WebViewActivity, 0);
            SharedPreferenceUtil.putString("alias", "");
            JpushUtils.isInitialized = false
        }

        @JavascriptInterface
        fun setNotificationSound(sound: Boolean){
            SharedPreferenceUtil.putBoolean("notification_sound",sound)
        }

        @JavascriptInterface
        fun presentPushSettingVC(topicArr: String){
            toast("presentPushSettingVC")
            startActivity(Intent(this@WebViewActivity, PushSettingActivity::class.java))
        }

        @JavascriptInterface
        fun getStatusBarHeight(): Int{
            toast("getStatusBarHeight")
            val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
            return resources.getDimensionPixelSize(resourceId)
        }

        @JavascriptInterface
        fun cutText(text: String){
            toast("cutText")
            ContextCompat.getSystemService(applicationContext,ClipboardManager::class.java)?.let{
                it.setPrimaryClip(ClipData.newPlainText(null,text))
            }
        }

        @JavascriptInterface
        fun tuneUpBrowser(url: String){
            CommonUtils.gotoBrowser(this@WebViewActivity,url)
        }

        @JavascriptInterface
        fun setStatusLight() {
            runOnUiThread {
                ImmersionBar.with(this@WebViewActivity)
                    .statusBarDarkFont(false)
                    .init()
            }
        }

        @JavascriptInterface
        fun setStatusDark() {
            runOnUiThread {
                ImmersionBar.with(this@WebViewActivity)
                    .statusBarDarkFont(true)
                    .init()
            }
        }

        @JavascriptInterface
        fun requestAndroidPermission(list: Array<String>){
            AndPermission.with(this@WebViewActivity)
                .runtime()
                .permission(list)
                .onGranted{
                    callJs("requestPermissionGrantedCallback",arrayOf(JSON.toJSONString(it))){}
                }
                .onDenied {
                    callJs("requestPermissionDeniedCallback",arrayOf(JSON.toJSONString(it))){}
                }
                .start()
        }

        @JavascriptInterface
        fun initSdk(){
            try {
                UtilsApp.init(MyApplication.getInstance())
            } catch (e:Exception){
                e.printStackTrace()
            }
        }

        @JavascriptInterface
        fun initPush(){
            init()
        }

        @JavascriptInterface
        fun getAndroidVersion(): Int{
            return Build.VERSION.SDK_INT
        }

        @JavascriptInterface
        fun startForegroundService(){
            val curTime = System.currentTimeMillis()
            // Ignore repeated starts within two seconds
            if (curTime- lastServiceStartTime < 2000){
                return
            }
            lastServiceStartTime = curTime
            toast("startForegroundService")
            val intent = Intent(applicationContext, NotifyService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent)
            } else {
                startService(intent)
            }
        }

        @JavascriptInterface
        fun TwodimensionalCodeScan(js: String) {
            AndPermission.with(this@WebViewActivity)
                .runtime()
                .permission(Manifest.permission.CAMERA)
                .onGranted {
                    jscanShu = js
                    if (js.contains("shop_pay")) {
                        val intent = Intent(
                            this@WebViewActivity,
                            ReceiptScanActivity::class.java
                        )
                        intent.putExtra("shop_pay", js.substring(js.indexOf("￥")))
                        myOnActivityResult.launch(intent)
                    } else {
                        val intent = Intent(
                            this@WebViewActivity,
                            ScanActivity::class.java
                        )
                        myOnActivityResult.launch(intent)
                    }
                }
                .start()
        }

        @JavascriptInterface
        fun exitApp(){
            toast("exitApp")
            finish()
        }

        @JavascriptInterface
        fun getColorPrimary(): String{
            return """
                {
                    "themeColor": "${String.format("#%06X", resources.getColor(R.color.colorAccent) and 0xFFFFFF)}",
                    "startColor": "${String.format("#%06X", resources.getColor(R.color.startColor) and 0xFFFFFF)}",
                    "endColor": "${String.format("#%06X", resources.getColor(R.color.endColor) and 0xFFFFFF)}"
                }
            """.trim()
        }

        @JavascriptInterface
        fun getDeviceInfo(): String{
            var deviceId = SharedPreferenceUtil.getString(SharedPreferenceUtil.DEVICE_ID)
            if (deviceId.isEmpty()) {
                deviceId = try {
                    OtherUtils.getDeviceid().also {
                        SharedPreferenceUtil.putString(SharedPreferenceUtil.DEVICE_ID, it)
                    }
                }catch(e:Exception){
                    ""
                }
            }
            toast("deviceId=$deviceId")
            return JSON.toJSONString(hashMapOf(
                "name" to Build.BRAND,
                "model" to Build.MODEL,
                "uuid" to deviceId,
            ))
        }

        @JavascriptInterface
        fun imageDownload(imageUrl: String) {
            runOnUiThread {
                OkHttpUtils.get().url(imageUrl).build().execute(object : FileCallBack(
                    externalCacheDir!!.absolutePath,
                    System.currentTimeMillis().toString() + ".jpg"
                ) {
                    override fun onError(call: Call, e: Exception, id: Int) {

                    }

                    override fun onResponse(response: File, id: Int) {
                        // On Android 10 and later, the image is written through a MediaStore row
                        // in Pictures. The row is created pending and released only after its
                        // bytes are written, so it does not appear unfinished.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            val values = ContentValues()
                            values.put(
                                MediaStore.MediaColumns.DISPLAY_NAME,
                                System.currentTimeMillis().toString() + ".jpg"
                            )
                            values.put(
                                MediaStore.MediaColumns.MIME_TYPE,
                                "image/jpeg"
                            )
                            values.put(
                                MediaStore.MediaColumns.RELATIVE_PATH,
                                Environment.DIRECTORY_PICTURES
                            )
                            // IS_PENDING=1 keeps the new entry hidden from other apps until the
                            // update below sets it to 0.
                            values.put(MediaStore.MediaColumns.IS_PENDING, 1)
                            val uri =
                                contentResolver.insert(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    values
                                )
                            try {
                                val outputStream: OutputStream? = contentResolver.openOutputStream(
                                    uri!!
                                )
                                outputStream?.write(getFileBytes(response))
                                outputStream!!.close()
                                // The values are cleared so that the update changes only
                                // IS_PENDING and does not resend the name, type and path.
                                values.clear()
                                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                                contentResolver.update(uri, values, null, null)
                                Toast.makeText(
                                    this@WebViewActivity,
                                    "已保存到系统相册",
                                    Toast.LENGTH_SHORT
                                ).show()
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                        } else {
                            // On older versions, the cached file is moved into the public Pictures
                            // directory under its cache name and then registered with insertImage.
                            val file = File(
                                Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_PICTURES
                                ), response.name
                            )
                            // A file with the same name is deleted first so that renameTo is not
                            // blocked by it.
                            if (file.exists()) {
                                file.delete()
                            }
                            response.renameTo(file)
                            try {
                                MediaStore.Images.Media.insertImage(
                                    contentResolver,
                                    file.absolutePath,
                                    System.currentTimeMillis().toString(),
                                    getString(R.string.app_name) + "保存的图片"
                                )
                                Toast.makeText(
                                    this@WebViewActivity,
                                    "已保存到系统相册",
                                    Toast.LENGTH_SHORT
                                ).show()
                            } catch (e: FileNotFoundException) {
                                // A missing file is rethrown unchecked, so it propagates out of
                                // the download callback instead of being logged.
                                throw RuntimeException(e)
                            }
                        }
                    }

                    override fun inProgress(progress: Float, total: Long, id: Int) {

                    }
                })
            }
        }

    }

    /**
     * Inflated on first access, which is setContentView in onCreate. Every later use of binding
     * shares that same view tree.
     */
    val binding by lazy {
        ActivityWebViewBinding.inflate(layoutInflater)
    }

    /**
     * With isMainReset set, this only hides the error panel and reloads. Otherwise it shows the
     * offline panel when there is no network, or hides it and runs the update check and
     * initWebView. After a successful initWebView, a retry therefore just reloads.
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





    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {
        if (isMainReset) return
        val jsInterface = JavaScriptInterface()
        // The status bar starts with dark icons. Push starts at launch only when an alias was
        // saved earlier.
        jsInterface.setStatusDark()
        if (!TextUtils.isEmpty(Global.alias)) jsInterface.initPush()
        val webSettings = binding.webView.settings
        //设置WebView的一些属性
        webSettings.javaScriptEnabled = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
        webSettings.databaseEnabled = true
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        webSettings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        // LOAD_NO_CACHE sends every load to the network rather than the HTTP cache. It is set
        // again below with the same value.
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        webSettings.domStorageEnabled = true
        webSettings.setGeolocationDatabasePath(
            applicationContext.getDir("database", Context.MODE_PRIVATE).path
        )

        // 开启 Application Caches 功能
        webSettings.setAppCacheEnabled(true)
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE //设置缓存模式
        webSettings.allowFileAccess = true
        webSettings.domStorageEnabled = true
        webSettings.setGeolocationEnabled(true)
        webSettings.defaultTextEncodingName = "UTF-8"
        webSettings.saveFormData = false

        val ua = binding.webView.settings.userAgentString
        // Appends " /APPBT_ANDROID" to the existing user agent. Because initWebView runs once, the
        // suffix is added only once.
        binding.webView.settings.userAgentString = "$ua /APPBT_ANDROID"
        webSettings.setSupportZoom(false)
        webSettings.builtInZoomControls = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            binding.webView.settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        WebView.setWebContentsDebuggingEnabled(true)
        binding.webView.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        binding.webView.isVerticalFadingEdgeEnabled = false
        binding.webView.isVerticalScrollBarEnabled = false
        binding.webView.isHorizontalScrollBarEnabled = false
        // The clients are attached before loadUrl, so the first page already gets link routing,
        // error logging and file-chooser handling.
        binding.webView.webChromeClient = mWebChromeClient
        binding.webView.webViewClient = mWebViewClient
        // Set before loadUrl so that any later checkNetWork call takes the reload-only path.
        isMainReset = true
        AndroidBug5497Workaround.assistActivity(this)
        loadUrl()
    }

    private fun getNewVersion() {
        // Fetches update data tagged with StartActivity's class. When oem is "0", the data sits
        // under "data"; otherwise the whole response is used. A versionCode above 451 opens the
        // dialog, so 452 prompts and 451 does not. Errors and empty responses are ignored.
        OkHttpUtils.get().url(getString(R.string.url_updata)).tag(StartActivity::class.java)
            .build().execute(object : JSONCallBack() {
                override fun onError(call: Call, e: Exception, id: Int) {}
                override fun onResponse(response: JSONObject?, id: Int) {
                    if (response == null) return
                    val resultData =
                        if (TextUtils.equals(getString(R.string.oem), "0")) response.getJSONObject(
                            "data"
                        ) else response
                    if (resultData != null && resultData.getIntValue("versionCode") > 451) {
                        showUpdate(resultData)
                    }
                }
            })
    }

    /**
     * One dialog instance, created on first use and reused by createProgressDialog and the
     * download callbacks.
     */
    private val progressDialog by lazy {
        ProgressDialog(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
    }

    private fun showUpdate(resultData: JSONObject) {
        // The response can arrive after the activity has closed, so no dialog is built for a
        // finishing or destroyed activity.
        if (isFinishing || isDestroyed) return
        val builder = AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
        builder.setTitle("检测到新版本")
        if (!TextUtils.isEmpty(resultData.getString("description"))) {
            // trimIndent drops the blank first and last lines and the common four-space indent. A
            // description of "fix" becomes "更新内容如下:" followed by a new line and "fix". If the
            // description has unindented lines, the common indent becomes zero and the four spaces
            // stay.
            val msg = "\n    更新内容如下:\n    " + resultData.getString("description") + "\n    "
            builder.setMessage(msg.trimIndent())
        }
        builder.setPositiveButton("升级") { dialog, which ->
            downApkInApp(resultData.getString("downUrl"))
        }.setNegativeButton("取消") { dialog, which -> }.setOnCancelListener { }.show()
    }

    private fun downApkInApp(url: String) {
        // Downloads to a fixed name in filesDir, so each attempt overwrites the last. progress is
        // multiplied by 100 to fit the dialog max of 100. On download failure, or if starting the
        // install throws, the URL is opened with ACTION_VIEW and this activity finishes.
        createProgressDialog()
        OkHttpUtils.get().url(url).build()
            .execute(object : FileCallBack(filesDir.absolutePath, "keloopshopmanager.apk") {
                override fun inProgress(progress: Float, total: Long, id: Int) {
                    progressDialog.progress = (progress * 100).toInt()
                }

                override fun onError(call: Call, e: Exception, id: Int) {
                    CommonUtils.toast("下载失败")
                    val uri = Uri.parse(url)
                    val intent = Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    finish()
                }

                override fun onResponse(response: File, id: Int) {
                    progressDialog.dismiss()
                    try {
                        AndPermission.with(this@WebViewActivity).install().file(response).start()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        CommonUtils.toast("安装失败")
                        val uri = Uri.parse(url)
                        val intent = Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                        finish()
                    }
                }
            })
    }

    private fun createProgressDialog() {
        // The dialog is configured fully before every show because the same instance is reused.
        progressDialog.max = 100
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        progressDialog.setTitle("app升级下载")
        progressDialog.progress = -progressDialog.progress
        progressDialog.setCancelable(false)
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.setIcon(R.mipmap.ic_launcher)
        progressDialog.setMessage("下载中，请稍后...")
        progressDialog.show()
    }

    fun loadUrl() {
        binding.webView.loadUrl(url)
    }


    /**
     * 同步cookie
     */
    private fun syncCookie(url: String?, cookies: String?) {
        // The cookie is written only when a manager instance is returned, and is then synced.
        val cookieManager = CookieManager.getInstance()
        if (cookieManager != null) {
            cookieManager.setCookie(url, cookies)
            toSyncCookies()
        }
    }

    /**
     * Below Lollipop, CookieSyncManager syncs cookies. On newer versions CookieManager.flush runs
     * on the AsyncTask pool, off the calling thread.
     */
    private fun toSyncCookies() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().sync()
        } else {
            AsyncTask.THREAD_POOL_EXECUTOR.execute {
                CookieManager.getInstance().flush()
            }
        }
    }

    @Throws(IOException::class)
    private fun getFileBytes(file: File): ByteArray {
        val stream = FileInputStream(file)
        val bytes = ByteArray(file.length().toInt())
        stream.read(bytes)
        stream.close()
        return bytes
    }

    /**
     * Registered as a property initializer, so registration happens during construction, before
     * the activity starts, as the Activity Result API requires. Results other than RESULT_OK are
     * dropped and the page is not called.
     */
    private val myOnActivityResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        if (res.resultCode == RESULT_OK) {
            setScanner(res.data?.getStringExtra("scan_result") ?: "")
        }
    }

    private fun setScanner(scanner: String) {
        // The scan text is JSON-encoded into a quoted string, while jscanShu is appended raw. A
        // scan of abc with jscanShu "x" runs appback.setCodeScanValue("abc",x), so the string
        // passed to TwodimensionalCodeScan must itself be a valid JavaScript expression.
        callJs("appback.setCodeScanValue", arrayOf(JSON.toJSONString(scanner), jscanShu)){}
    }

    /**
     * Same format as the bridge's private callJs. setScanner and onKeyDown use this activity-level
     * copy.
     */
    fun callJs(function: String, args: Array<String>, callback: com.tencent.smtt.sdk.ValueCallback<String>) {
        binding.webView.evaluateJavascript(
            "javascript:$function(${args.joinToString(",")})",
            callback)
    }

    /**
     * Holds the last scan request string from TwodimensionalCodeScan until the result arrives. It
     * stays "" until the first scan.
     */
    var jscanShu = ""


    private val mWebViewClient: WebViewClient = object : WebViewClient() {
        // Set in onPageStarted and cleared to 0 in onPageFinished. Both error callbacks measure
        // their duration from it.
        private var startTime: Long = 0

        // tel: opens the dialer and is always consumed, even when no dialer exists. For sms: links
        // containing "body", the number lies between ":" and "?" and the text follows the first
        // "=": "sms:123?body=hi" gives smsto:123 with sms_body "hi". Other sms: links use
        // everything after ":" as the number. A failed sms launch falls through to the generic
        // ACTION_VIEW attempt below.
        override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
            CommonUtils.tag("shouldOverrideUrlLoading", url)
            if (url.startsWith("tel:")) {
                try {
                    val intent = Intent(Intent.ACTION_DIAL)
                    intent.data = Uri.parse(url)
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                }
                return true
            }
            if (url.startsWith("sms:")) {
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    if (url.contains("body")) {
                        val phone = url.substring(url.indexOf(":") + 1, url.indexOf("?"))
                        val sms = url.substring(url.indexOf("=") + 1)
                        intent.data = Uri.parse("smsto:$phone")
                        intent.putExtra("sms_body", sms)
                    } else {
                        val sms = url.substring(url.indexOf(":") + 1)
                        intent.data = Uri.parse("smsto:$sms")
                    }
                    startActivity(intent)
                    return true
                } catch (e: Exception) {
                }
            }
            // startsWith("http") already matches https. A link to a host other than the start
            // page's host leaves the app for the browser; same-host links stay in the WebView.
            if (url.startsWith("http") || url.startsWith("https")) {
                // 其他网站的网页交给浏览器打开，不带 evsatro 接口
                if (Uri.parse(url).host != Uri.parse(this@WebViewActivity.url).host) {
                    CommonUtils.gotoBrowser(this@WebViewActivity, url)
                    return true
                }
                return super.shouldOverrideUrlLoading(view, url)
            } else {
                // Any other scheme is handed to an app that can view it. If none can, the link
                // falls back to the default handling below.
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent)
                    return true
                } catch (e: Exception) {
                }
            }
            return super.shouldOverrideUrlLoading(view, url)
        }

        // 网页开始加载方法
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            Log.i("Info", "WebViewActivity onPageStarted")
            // Records the start time that onPageFinished uses to measure this load.
            startTime = System.currentTimeMillis()
        }

        // 网页加载完成方法
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            Log.i("Info", "WebViewActivity onPageFinished")
            // mainLayout is hidden after every finished load, not only the first.
            binding.mainLayout.visibility = View.GONE
            if (startTime > 0) {
                val loadTime = System.currentTimeMillis() - startTime
                // A load longer than 10 seconds is logged as TIMEOUT; for example, 12000 ms is
                // logged and 9000 ms is not. startTime is then reset so a second finish without a
                // new start is not measured again.
                if (loadTime > 10 * 1000) {
                    AliLogSaveUtil.saveWebViewError(
                        url ?: "",
                        AliLogSaveUtil.WebViewErrorType.TIMEOUT,
                        loadTime,
                        0,
                        "页面加载缓慢"
                    )
                }
                startTime = 0
            }
        }

        // 新版回调
        @RequiresApi(Build.VERSION_CODES.M)
        override fun onReceivedError(
            webView: WebView?,
            webResourceRequest: WebResourceRequest?,
            webResourceError: WebResourceError?,
        ) {
            super.onReceivedError(webView, webResourceRequest, webResourceError)
            // Only main-frame failures are logged. Failed sub-resources such as images or scripts
            // are ignored.
            if (webResourceRequest != null && webResourceRequest.isForMainFrame) {
                AliLogSaveUtil.saveWebViewError(
                    webResourceRequest.url?.toString() ?: "",
                    AliLogSaveUtil.WebViewErrorType.LOAD_FAIL,
                    System.currentTimeMillis() - startTime,
                    webResourceError?.errorCode ?: 0,
                    webResourceError?.description?.toString() ?: ""
                )
            }
        }

        // 旧版回调
        override fun onReceivedError(
            webView: WebView?,
            errorCode: Int,
            description: String?,
            failingUrl: String?,
        ) {
            super.onReceivedError(webView, errorCode, description, failingUrl)
            // The older callback logs every error it receives, with no main-frame filter.
            AliLogSaveUtil.saveWebViewError(
                failingUrl ?: "",
                AliLogSaveUtil.WebViewErrorType.LOAD_FAIL,
                System.currentTimeMillis() - startTime,
                errorCode,
                description ?: ""
            )
        }

        @RequiresApi(Build.VERSION_CODES.O)
        override fun onRenderProcessGone(
            view: WebView?,
            detail: WebViewClient.RenderProcessGoneDetail?,
        ): Boolean {
            // 重新加载页面
            AliLogSaveUtil.saveLog(
                "加载崩溃url:" + (view?.url ?: "") +
                        "--didCrash:" + detail?.didCrash() +
                        "--rendererPriorityAtExit: " + detail?.rendererPriorityAtExit()
            )
            Log.i("MainActivity", "onRenderProcessGone:" + view?.url)
            // Reloads the URL that was showing, or the start page when that URL is null or empty.
            // Returning true reports the lost renderer as handled. crashCount increments on every
            // call, including the ones that only show the toast.
            if (crashCount < 3) {
                val url = view?.url
                if (url.isNullOrEmpty()) {
                    Toast.makeText(
                        this@WebViewActivity,
                        "页面加载异常,正在重启中......",
                        Toast.LENGTH_SHORT
                    ).show()
                    binding.webView.loadUrl(this@WebViewActivity.url)
                } else {
                    binding.webView.loadUrl(url)
                }
            } else {
                Toast.makeText(
                    this@WebViewActivity,
                    "很抱歉，页面加载异常，请退出APP重新启动~",
                    Toast.LENGTH_SHORT
                ).show()
            }
            crashCount++
            return true
        }
    }

    /**
     * Holds the page's file callback for the album path. It is replaced at the start of every
     * onShowFileChooser so that selectPic answers the current request.
     */
    private var mUploadCallbackAboveL: ValueCallback<Array<Uri>>? = null

    /**
     * A null Uri means the picker was closed without a choice. It is still answered with null, so
     * every chooser request gets exactly one reply.
     */
    private val selectPic = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            mUploadCallbackAboveL?.onReceiveValue(arrayOf(uri))
        } else {
            CommonUtils.toast("用户取消选择")
            mUploadCallbackAboveL?.onReceiveValue(null)
        }
    }

    private val mWebChromeClient: WebChromeClient = object : WebChromeClient() {

        override fun onReceivedTitle(view: WebView?, title: String?) {
            super.onReceivedTitle(view, title)
        }

        override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
            // Messages are logged at the Log level matching the console level name. LOG and
            // unknown levels are logged as verbose. The return value always comes from super.
            consoleMessage ?: return super.onConsoleMessage(consoleMessage)
            val message = consoleMessage.message() ?: return super.onConsoleMessage(consoleMessage)
            when(consoleMessage.messageLevel().name){
                "DEBUG" -> Log.d(
                    "consoleMessage",
                    "${consoleMessage.messageLevel().name}:$message"
                )

                "ERROR" -> Log.e(
                    "consoleMessage",
                    "${consoleMessage.messageLevel().name}:$message"
                )

                "LOG" -> Log.v(
                    "consoleMessage",
                    "${consoleMessage.messageLevel().name}:$message"
                )

                "TIP" -> Log.i(
                    "consoleMessage",
                    "${consoleMessage.messageLevel().name}:$message"
                )

                "WARNING" -> Log.w(
                    "consoleMessage",
                    "${consoleMessage.messageLevel().name}:$message"
                )

                else -> Log.v(
                    "consoleMessage",
                    "${consoleMessage.messageLevel().name}:$message"
                )
            }
            return super.onConsoleMessage(consoleMessage)
        }


        // Returns true to take over the request. Each path answers filePathCallback once: the
        // camera result, the album picker, the cancel button, or the dismiss listener. isChoose
        // records that an option or the cancel button has already replied, so the dismiss listener
        // adds a null reply only when the menu closed without one.
        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: com.tencent.smtt.sdk.ValueCallback<Array<Uri>>?,
            fileChooserParams: WebChromeClient.FileChooserParams?,
        ): Boolean {
            mUploadCallbackAboveL = filePathCallback
            var isChoose = false
            BottomMenu.show(
                this@WebViewActivity,
                arrayOf("拍照", "相册")
            ) { _, which ->
                when(which){
                    0->{
                        isChoose = true
                        // The callback runs on both grant and denial, so the camera flow starts in
                        // either case.
                        requestPermission(0){
                            PictureSelector.create(this@WebViewActivity)
                                .openCamera(SelectMimeType.ofImage())
                                .setCameraInterceptListener { fragment, cameraMode, requestCode ->
                                    if (cameraMode != SelectMimeType.ofAudio()) {
                                        SimpleCameraX.of().setCameraMode(cameraMode)
                                            .setOutputPathDir(cacheDir.path)
                                            .setImageEngine { context, url, imageView ->
                                                Glide.with(context).load(url).into(imageView)
                                            }
                                            .start(
                                                this@WebViewActivity, fragment, requestCode
                                            )
                                    }
                                }
                                .setSandboxFileEngine { context, srcPath, mimeType, call ->
                                    call.onCallback(
                                        srcPath,
                                        SandboxTransformUtils.copyPathToSandbox(context, srcPath, mimeType)
                                    )
                                }
                                .forResult(object : OnResultCallbackListener<LocalMedia> {
                                    override fun onResult(result: ArrayList<LocalMedia>?) {
                                        // Only the first item is used, wrapped as a file Uri built
                                        // from its path. An empty or null result replies null.
                                        if (!result.isNullOrEmpty()) {
                                            val media = result[0]
                                            val path = media.path
                                            val uri = Uri.fromFile(File(path))
                                            filePathCallback?.onReceiveValue(arrayOf(uri))
                                        } else {
                                            filePathCallback?.onReceiveValue(null)
                                        }
                                    }

                                    override fun onCancel() {
                                        filePathCallback?.onReceiveValue(null)
                                    }
                                })
                        }
                    }
                    1->{
                        isChoose = true
                        selectPic.launch("image/*")
                    }
                }
            }.setOnDismissListener {
                if(!isChoose) {
                    filePathCallback?.onReceiveValue(null)
                }
            }.setCancelable(false).setOnCancelButtonClickListener { dialog, baseDialog ->
                // 已回调网页，关闭监听不再回调
                isChoose = true
                filePathCallback?.onReceiveValue(null)
                false
            }
            return true
        }
    }

    /**
     * Shows an explanatory popup before the system request and closes it on either outcome.
     * callback runs whether the permission is granted or denied. which 0 asks for the camera and 1
     * for storage; any other value does nothing, and callback never runs.
     */
    private fun requestPermission(which: Int, callback: ()->Unit){
        when(which){
            0->{
                PermissionNotifyPop.show(this@WebViewActivity,PermissionNotifyType.CAMERA)
                AndPermission.with(this@WebViewActivity)
                    .runtime()
                    .permission(Manifest.permission.CAMERA)
                    .onGranted {
                        PermissionNotifyPop.dismiss()
                        callback()
                    }
                    .onDenied {
                        PermissionNotifyPop.dismiss()
                        callback()
                    }
                    .start()
            }
            1 -> {
                PermissionNotifyPop.show(this@WebViewActivity,PermissionNotifyType.STORAGE)
                AndPermission.with(this@WebViewActivity)
                    .runtime()
                    .permission(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                    .onGranted {
                        PermissionNotifyPop.dismiss()
                        callback()
                    }
                    .onDenied {
                        callback()
                        PermissionNotifyPop.dismiss()
                    }
                    .start()
            }
        }
    }

    override fun onDestroy() {
        // Child views are removed and the WebView destroyed before super.onDestroy runs.
        binding.webView.removeAllViews()
        binding.webView.destroy()
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back is always consumed here; the page decides by returning a value from backCallBack().
        // A reply of "true" or "null" finishes the activity. Any other value, such as "false",
        // keeps it open so the page can navigate itself.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            callJs("backCallBack", arrayOf("")){
                // 页面没有回答（未加载或未定义 backCallBack）时也退出
                if(it == "true" || it == "null"){
                    finish()
                }
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
