/*
 * Runs the same suite against MainActivity and WebViewActivity, each started through the launcher
 * intent after a check that it is declared as a launcher. Before every test, a copy of the backend
 * properties and apk goes into a temp folder and a backend stub starts on it; setBackend rewrites
 * one key of that copy, and the stub stops after each test. Most checks act as the page would:
 * bridge methods registered under evsatro are called by reflection, and WebViewClient or
 * WebChromeClient callbacks are invoked directly. Results are read from the shadow application,
 * the shadow WebView's loaded URL and last script, dialogs, toasts, preferences and the LitePal
 * log table.
 */
package com.velvefen.manager

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.widget.TextView
import backend.BackendStub
import com.alibaba.fastjson.JSON
import com.evsatro.log.LogEvent
import com.velvefen.manager.activities.MainActivity
import com.velvefen.manager.activities.ReceiptScanActivity
import com.velvefen.manager.activities.ScanActivity
import com.velvefen.manager.activities.WebViewActivity
import com.velvefen.manager.activities.pushSetting.PushSettingActivity
import com.velvefen.manager.pop.PermissionNotifyType
import com.velvefen.manager.utils.Global
import com.velvefen.manager.utils.NotifyService
import com.velvefen.manager.utils.SharedPreferenceUtil
import com.velvefen.manager.utils.jpush.JpushUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths

/** Jobs 1 to 6 in each of the two web shells, started as the launcher starts them. */
@RunWith(ParameterizedRobolectricTestRunner::class)
class ShellTest(private val shell: Class<out Activity>) {
    /**
     * Each array is one constructor argument list, and name = "{0}" labels each run with its shell
     * class.
     */
    companion object {
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        fun shells() = listOf(arrayOf<Any>(MainActivity::class.java), arrayOf<Any>(WebViewActivity::class.java))
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so each test gets its own temp file, and
     * setBackend edits never reach another test.
     */
    private val data = Files.createTempFile("backend", ".properties")
    private lateinit var backend: BackendStub

    @Before
    fun setUp() {
        // REPLACE_EXISTING is needed because createTempFile has already made the file. The apk is
        // placed beside it under the name app.apk.
        Files.copy(Paths.get("stubs/backend/backend.properties"), data, java.nio.file.StandardCopyOption.REPLACE_EXISTING)
        Files.copy(Paths.get("stubs/backend/app.apk"), data.resolveSibling("app.apk"), java.nio.file.StandardCopyOption.REPLACE_EXISTING)
        backend = startBackend(data.toString())
    }

    @After
    fun tearDown() = backend.stop()

    /**
     * Rewrites only the lines that begin with key=, and keeps all others. A key missing from the
     * file is not added. Tests call this before launch(), so the shell's first request already
     * sees the new value.
     */
    private fun setBackend(key: String, value: String) =
        Files.write(data, Files.readAllLines(data).map { if (it.startsWith("$key=")) "$key=$value" else it })

    /**
     * Fails unless the package declares the shell as a launcher activity. It then starts the shell
     * with the same ACTION_MAIN intent the launcher sends and runs it to the visible state.
     */
    private fun launch(): Activity {
        val launchers = app.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), 0
        ).map { it.activityInfo.name }
        assertTrue(launchers.contains(shell.name))
        return Robolectric.buildActivity(shell, Intent(Intent.ACTION_MAIN).setClassName(app, shell.name)).setup().get()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * The Robolectric shadow of the shell's WebView, which records the loaded URL, evaluated
     * scripts and the clients the shell installed.
     */
    private val Activity.web get() = shadowOf(webViewOf(this))
    /**
     * Calls a bridge method by name on the object registered as evsatro, as page script would. The
     * first method with that name is used, so overloads are not told apart, and primitive results
     * come back boxed.
     */
    private fun Activity.bridge(name: String, vararg args: Any?): Any? {
        val bridge = web.getJavascriptInterface("evsatro")
        return bridge.javaClass.methods.first { it.name == name }.invoke(bridge, *args)
    }

    /**
     * A main-frame GET with a user gesture, enough for the client callbacks to decide on the URL
     * alone.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun startsOnlineAndHidesSplashWhenPageFinishes() {
        val activity = launch()
        // The application object must be MyApplication, and the same instance that getInstance
        // returns.
        assertSame(app, MyApplication.getInstance())
        assertTrue(app is MyApplication)
        assertEquals("版本号:4.5.1", activity.text(R.id.tv_version))
        assertFalse(activity.visible(R.id.network))
        assertEquals(app.getString(R.string.url_index), activity.web.lastLoadedUrl)
        assertTrue(activity.visible(R.id.mainLayout))
        // onPageFinished is called directly, as the WebView would call it after a load. The splash
        // layout must stay visible until then.
        activity.web.webViewClient.onPageFinished(webViewOf(activity), activity.web.lastLoadedUrl)
        assertFalse(activity.visible(R.id.mainLayout))
        // a secure page may not load scripts or frames over plain http
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, webViewOf(activity).settings.mixedContentMode)
        // the page's own site stays in the shell, other sites open in the browser, away from the bridge
        assertFalse(activity.web.webViewClient.shouldOverrideUrlLoading(webViewOf(activity), request("http://localhost:18080/order.html")))
        // For the page's own site the method returns false, so the WebView loads it and no
        // activity starts. For another site it returns true and starts a viewer with that URL as
        // data.
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(activity.web.webViewClient.shouldOverrideUrlLoading(webViewOf(activity), request("http://example.com/")))
        assertEquals(Uri.parse("http://example.com/"), shadowOf(app).nextStartedActivity.data)
    }

    @Test
    fun offlineShowsNetworkErrorAndRefreshRetries() {
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // The real network info is saved before it is set to null, so it can be restored later.
        // With no active network, the shell shows the error layout and loads nothing.
        val network = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        val activity = launch()
        assertTrue(activity.visible(R.id.network))
        assertNull(activity.web.lastLoadedUrl)
        // A refresh while still offline keeps the error. Once the network is back, one refresh
        // hides the error and loads the index page.
        activity.findViewById<View>(R.id.btn_refresh).performClick()
        assertTrue(activity.visible(R.id.network))
        connectivity.setActiveNetworkInfo(network)
        activity.findViewById<View>(R.id.btn_refresh).performClick()
        assertFalse(activity.visible(R.id.network))
        assertEquals(app.getString(R.string.url_index), activity.web.lastLoadedUrl)
    }

    private fun latestAlert() = ShadowAlertDialog.getLatestAlertDialog()

    @Test
    fun newerVersionOffersUpdateAndHandsTheApkToTheInstaller() {
        // AndPermission's FileProvider keeps the first test application's folders: forget them
        (com.yanzhenjie.permission.FileProvider::class.java.getDeclaredField("sCache")
            .apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Install permission is granted up front, so the download in this test ends in an install
        // intent.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val activity = launch()
        // The update check runs after launch, and the dialog appears because the stub reports a
        // newer versionCode than the app's own.
        idleUntil { latestAlert()?.isShowing == true }
        assertEquals("检测到新版本", shadowOf(latestAlert()).title)
        assertTrue(shadowOf(latestAlert()).message.contains("修复已知问题"))
        // The positive button downloads into filesDir/keloopshopmanager.apk, byte for byte the
        // stub's apk. The installer intent that follows is typed as an APK, uses a content URI
        // under the share FileProvider authority rather than a file URI, and leaves the shell
        // running.
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val apk = File(activity.filesDir, "keloopshopmanager.apk")
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertTrue(apk.readBytes().contentEquals(Files.readAllBytes(Paths.get("stubs/backend/app.apk"))))
        val install = shadowOf(app).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.velvefen.manager.file.path.share", install.data!!.authority)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun failedDownloadOpensTheUrlInTheBrowser() {
        // Pointing downUrl at a file the stub does not serve makes the download fail. The shell
        // then finishes and opens that same URL with ACTION_VIEW.
        setBackend("downUrl", "http://localhost:18080/download/missing.apk")
        val activity = launch()
        idleUntil { latestAlert()?.isShowing == true }
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { activity.isFinishing }
        val browser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("http://localhost:18080/download/missing.apk", browser.dataString)
    }

    @Test
    fun sameOrOlderVersionShowsNoDialog() {
        // 451 is the shell's own version code, as the bridge test shows, so with equal versions no
        // dialog may appear within 1.5 s.
        setBackend("versionCode", "451")
        launch()
        idleFor(1500)
        assertNull(latestAlert())
    }

    @Test
    fun bridgeTellsAppAndDeviceInfo() {
        val activity = launch()
        assertEquals("4.5.1", activity.bridge("getAppVersionName"))
        assertEquals(451, activity.bridge("getAppVersionCode"))
        assertEquals("com.velvefen.manager", activity.bridge("getPackageName"))
        assertEquals(app.getString(R.string.app_name), activity.bridge("getAppName"))
        assertEquals("", activity.bridge("getOemFlag"))
        assertEquals("0", activity.bridge("getOemId"))
        // 35 is the SDK level the runtime reports in these tests, the same value the permission
        // test restores.
        assertEquals(35, activity.bridge("getAndroidVersion"))
        // getColorPrimary returns a JSON string, and the three keys are compared in a fixed order.
        val colors = JSON.parseObject(activity.bridge("getColorPrimary") as String)
        assertEquals(listOf("#1E88E5", "#42A5F5", "#1565C0"), listOf("themeColor", "startColor", "endColor").map(colors::getString))
        // initSdk is called before getDeviceInfo. The uuid that comes back must be non-empty and
        // equal to the deviceTd preference.
        activity.bridge("initSdk")
        val uuid = JSON.parseObject(activity.bridge("getDeviceInfo") as String).getString("uuid")
        assertTrue(uuid.isNotEmpty())
        assertEquals(uuid, SharedPreferenceUtil.getString("deviceTd"))
    }

    @Test
    fun bridgeStoresValues() {
        val activity = launch()
        // A value put through the bridge is read back through it. useJpushAlias reads 1 without
        // ever being put, so the shell must preset it.
        activity.bridge("putInStorage", "canary_o2o", "b")
        assertEquals("b", activity.bridge("getFromStorage", "canary_o2o"))
        assertEquals("1", activity.bridge("getFromStorage", "useJpushAlias"))
    }

    @Test
    fun bridgeSubscribesAndUnsubscribesThePushAlias() {
        val activity = launch()
        // Subscribing stores the alias in Global and in preferences before the call returns, and
        // starts JPush. Unsubscribing leaves an empty alias string and JPush not initialised.
        activity.bridge("subscribeTopics", "team_7")
        assertEquals("team_7", Global.alias)
        assertEquals("team_7", SharedPreferenceUtil.getString("alias"))
        assertTrue(JpushUtils.isInitialized)
        // push is set up on a worker thread: its notification channel appears
        idleUntil { app.getSystemService(android.app.NotificationManager::class.java).getNotificationChannel("1") != null }
        activity.bridge("unsubscribeTopics")
        assertEquals("", SharedPreferenceUtil.getString("alias"))
        assertFalse(JpushUtils.isInitialized)
    }

    @Test
    fun bridgeAsksForPermissionsAndStartsTheForegroundService() {
        val activity = launch()
        val notifications = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
        // With notifications disabled, isAgreePermission reports 0. It reports 1 later, once they
        // are enabled and the permissions are granted.
        notifications.setNotificationsEnabled(false)
        assertEquals("0", activity.bridge("isAgreePermission"))
        notifications.setNotificationsEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA)
        // On this SDK level the page gets its answer later, as a JSON array of permissions.
        // requestPermission is answered with an empty array, and requestAndroidPermission with the
        // camera permission it named.
        activity.bridge("requestPermission")
        idleUntil { activity.web.lastEvaluatedJavascript == "javascript:requestPermissionGrantedCallback([])" }
        activity.bridge("requestAndroidPermission", arrayOf(Manifest.permission.CAMERA))
        idleUntil { activity.web.lastEvaluatedJavascript == "javascript:requestPermissionGrantedCallback([\"android.permission.CAMERA\"])" }
        // below Android 13 the page is answered at once, on the main thread rather than the bridge's
        ReflectionHelpers.setStaticField(android.os.Build.VERSION::class.java, "SDK_INT", 32)
        try {
            // The call runs on its own thread, as bridge calls do. Just after it, the last script
            // still holds the earlier camera answer, and the empty answer appears only once the
            // main looper runs.
            Thread { activity.bridge("requestPermission") }.apply { start(); join() }
            assertTrue(activity.web.lastEvaluatedJavascript!!.contains("CAMERA"))
            shadowOf(android.os.Looper.getMainLooper()).idle()
            assertEquals("javascript:requestPermissionGrantedCallback([])", activity.web.lastEvaluatedJavascript)
        } finally {
            ReflectionHelpers.setStaticField(android.os.Build.VERSION::class.java, "SDK_INT", 35)
        }
        assertEquals("1", activity.bridge("isAgreePermission"))
        // Getting the permissions started NotifyService once, and a startForegroundService call
        // right after it must not queue a second start.
        assertEquals(NotifyService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        activity.bridge("startForegroundService")
        assertNull("a second start within 2 s is ignored", shadowOf(app).nextStartedService)
        // goSettingPermission opens this app's notification settings, with the package named in
        // EXTRA_APP_PACKAGE.
        activity.bridge("goSettingPermission")
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(app.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun bridgeSetsTheStatusBarFromItsOwnThread() {
        val activity = launch()
        // Each call runs on a new thread. An exception there is caught and asserted here, because
        // an uncaught one would end only that thread. After a 100 ms idle the light-status-bar
        // flag is read: setStatusLight must clear it (light icons) and setStatusDark must set it
        // (dark icons).
        val flags = listOf("setStatusLight", "setStatusDark").map { call ->
            var error: Throwable? = null
            Thread { try { activity.bridge(call) } catch (e: Throwable) { error = e } }.apply { start(); join() }
            idleFor(100)
            assertNull(error)
            activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        assertEquals(listOf(0, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR), flags)
    }

    @Test
    fun bridgeCopiesTextOpensBrowserAndSettingsScreenAndExits() {
        val activity = launch()
        // Each call has one effect to check: the text becomes the first item of the primary clip,
        // the URL opens in a viewer, the push settings screen starts, and exitApp finishes the
        // shell.
        activity.bridge("cutText", "order 42")
        assertEquals("order 42", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        activity.bridge("tuneUpBrowser", "https://example.com/a")
        assertEquals(Uri.parse("https://example.com/a"), shadowOf(app).nextStartedActivity.data)
        activity.bridge("presentPushSettingVC", "[]")
        assertEquals(PushSettingActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        activity.bridge("exitApp")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun bridgeSavesADownloadedImageToTheGallery() {
        val activity = launch()
        // The stub's apk is served as the image. Its bytes must be stored unchanged in MediaStore
        // as image/jpeg, and the toast means the save is done.
        activity.bridge("imageDownload", "http://localhost:18080/download/app.apk")
        idleUntil { ShadowToast.getTextOfLatestToast() == "已保存到系统相册" }
        val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        app.contentResolver.query(images, arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.MIME_TYPE), null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("image/jpeg", it.getString(1))
            val saved = app.contentResolver.openInputStream(ContentUris.withAppendedId(images, it.getLong(0)))!!.use { s -> s.readBytes() }
            assertTrue(saved.contentEquals(Files.readAllBytes(Paths.get("stubs/backend/app.apk"))))
        }
    }

    /**
     * Opens the chooser as the page does, with null FileChooserParams, then taps the dialog row
     * whose text equals item. Every answer, null included, is appended to received, so the list's
     * length counts how often the page was answered.
     */
    private fun Activity.chooseFile(item: String, received: MutableList<Array<Uri>?>) {
        web.webChromeClient.onShowFileChooser(webViewOf(this), ValueCallback { received.add(it) }, null)
        views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<TextView>().first { it.text == item }.performClick()
        idleFor(500)
    }

    @Test
    fun fileChooserGivesThePageTheChosenPictureOrNothing() {
        val activity = launch()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val received = mutableListOf<Array<Uri>?>()
        activity.chooseFile("相册", received)
        // The gallery choice starts ACTION_GET_CONTENT for a result, and the content URI sent back
        // must reach the page as a one-element array.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val picture = Uri.parse("content://media/external/images/media/3")
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picture))
        assertEquals(listOf(picture), received.last()!!.toList())

        // Cancel answers null. Two entries now prove the gallery choice was answered exactly once.
        activity.chooseFile("取消", received)
        assertNull(received.last())
        assertEquals("the page is answered once", 2, received.size)

        // a tap within 600 ms of start counts as a double tap for PictureSelector: let time pass
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        // The camera result carries both a bitmap and an output file. The page must get a single
        // URI whose path is a file that exists.
        activity.chooseFile("拍照", received)
        val camera = shadowOf(activity).nextStartedActivityForResult.intent
        val bitmap = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
        val photo = File(app.cacheDir, "photo.jpg")
        photo.outputStream().use { bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK,
            Intent().putExtra("data", bitmap).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo)))
        idleUntil { received.last() != null }
        assertTrue(File(received.last()!!.single().path!!).exists())

        // while the system asks for the permission, a banner explains it
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        activity.chooseFile("拍照", received)
        // The banner is searched for among the views of every window the window manager holds, not
        // only the activity's.
        val shown = Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager).views.flatMap(::views)
        assertTrue(shown.filterIsInstance<TextView>().any { it.text.startsWith(PermissionNotifyType.CAMERA.title) })
        if (shell == MainActivity::class.java) {
            // the request ends refused: no camera is started and the page is told nothing was chosen
            app.sendBroadcast(Intent("com.yanzhenjie.permission.bridge"))
            idleUntil { received.size == 4 }
            assertNull(received.last())
            // The only activity started for a result is the permission BridgeActivity, and nothing
            // follows it, so no camera was opened.
            assertEquals("the permission request", com.yanzhenjie.permission.bridge.BridgeActivity::class.java.name,
                shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)
            assertNull(shadowOf(activity).nextStartedActivityForResult)
        }
    }

    @Test
    fun backKeyAsksThePageAndFinishesOnTrueOrWithoutAnAnswer() {
        val activity = launch()
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        // Back is consumed and handed to the page's backCallBack. The shell acts on the string the
        // script returns: false keeps it open, and true finishes it.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back))
        assertEquals("javascript:backCallBack()", activity.web.lastEvaluatedJavascript)
        activity.web.lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertFalse(activity.isFinishing)
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        activity.web.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertTrue(activity.isFinishing)
        // a page that is not loaded, or has no backCallBack, answers null
        val unanswered = launch()
        unanswered.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        unanswered.web.lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertTrue(unanswered.isFinishing)
    }

    @Test
    fun loadErrorsAndRenderCrashesAreLogged() {
        val activity = launch()
        val webView = webViewOf(activity)
        val request = request(app.getString(R.string.url_index))
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // Both callbacks are invoked directly, and onRenderProcessGone must return true.
        activity.web.webViewClient.onReceivedError(webView, request, error)
        // the shell recovers from the crash instead of letting the system kill the app
        assertTrue(activity.web.webViewClient.onRenderProcessGone(webView, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }))
        // The test waits until the LitePal table holds a row with the load error's description and
        // a row with the crash text.
        idleUntil {
            val logged = LitePal.findAll(LogEvent::class.java).map { it.eventData!! }
            logged.any { it.contains("net::ERR_NAME_NOT_RESOLVED") } && logged.any { it.contains("加载崩溃url:") }
        }
    }

    @Test
    fun scannedTextReachesThePageAsAString() {
        val activity = launch()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // An argument that contains shop_pay opens ReceiptScanActivity, with the text after the
        // space (here the amount) as its shop_pay extra. Any other text opens ScanActivity.
        activity.bridge("TwodimensionalCodeScan", "shop_pay ￥12.50")
        idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val receipt = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(ReceiptScanActivity::class.java.name, receipt.component!!.className)
        assertEquals("￥12.50", receipt.getStringExtra("shop_pay"))
        // The scanned text is escaped into a quoted JavaScript string, so NO."7" arrives intact.
        // The original argument is passed back exactly as given as the second parameter.
        shadowOf(activity).receiveResult(receipt, Activity.RESULT_OK, Intent().putExtra("scan_result", "NO.\"7\""))
        assertEquals("javascript:appback.setCodeScanValue(\"NO.\\\"7\\\"\",shop_pay ￥12.50)", activity.web.lastEvaluatedJavascript)
        activity.bridge("TwodimensionalCodeScan", "order")
        idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        assertEquals(ScanActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)
    }
}
