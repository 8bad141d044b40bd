/*
 * Each public save method packs its arguments into a map of named fields under one of the
 * event-name constants and passes it to saveCustomLog. saveCustomLog turns the map into JSON with
 * Global.gson, stamps the event with time, platform, app version, OS, device and user, and hands
 * it to AliLogUploadUtil.uploadAliLog. Enum arguments are stored by their name, so renaming an
 * enum constant changes the value that gets recorded.
 */
package com.velvefen.manager.utils

import com.evsatro.log.LogEvent

/**
 * 阿里云日志保存工具类
 * * 用于保存各类自定义异常信息
 */
object AliLogSaveUtil {
    // 事件类型定义
    const val EVENT_LOG = "Log"
    const val EVENT_NETWORK = "NetworkError"
    const val EVENT_MAP = "MapError"
    const val EVENT_LOCATION = "LocationError"
    const val EVENT_WEBVIEW = "WebViewError"
    const val EVENT_FALI_LOG = "FaliLog"

    // 错误类型枚举
    enum class NetworkErrorType {
        HTTP_ERROR,    // HTTP错误
        CODE_ERROR,
        SLOW_REQUEST,  // 耗时请求
    }

    enum class MapErrorType {
        SEARCH,
        ROUTE,
        REVERSE_GEO,
        SUGGESTION
    }

    enum class MapType {
        TENCENT,
        AMAP
    }

    enum class LocationErrorType {
        ERROR,
        RECONNECT
    }

    enum class WebViewErrorType {
        TIMEOUT,       // 超时
        LOAD_FAIL,     // 加载失败
        WHITE_SCREEN   // 白屏
    }

    enum class FaliLogType {
        CRASH,
        EXCEPTION
    }

    /**
     * 日志记录
     */
    @JvmStatic
    fun saveLog(message: String) {
        // The event data for EVENT_LOG has a single "message" key, so it serializes as a JSON
        // object such as {"message":"..."}.
        saveCustomLog(EVENT_LOG, mapOf(
            "message" to message
        ))
    }

    /**
     * 网络异常数据记录
     */
    @JvmStatic
    fun saveNetworkError(
        errorType: NetworkErrorType,
        code: Int,
        api: String,
        method: String,
        message: String,
        duration: Long,
        network: String,
        requestTime: String
    ) {
        // code and duration stay numeric in the map, so Gson writes them as JSON numbers while the
        // other fields become JSON strings; duration carries whatever unit the caller uses.
        saveCustomLog(EVENT_NETWORK, mapOf(
            "errorType" to errorType.name,
            "code" to code,
            "api" to api,
            "method" to method,
            "message" to message,
            "duration" to duration,
            "network" to network,
            "requestTime" to requestTime
        ))
    }

    /**
     * 地图异常数据记录
     */
    @JvmStatic
    fun saveMapError(
        mapType: MapType,
        errorType: MapErrorType,
        api: String,
        code: String,
        message: String
    ) {
        // Here code is a String, unlike the Int code in saveNetworkError, so it is serialized as a
        // JSON string.
        saveCustomLog(EVENT_MAP, mapOf(
            "mapType" to mapType.name,
            "errorType" to errorType.name,
            "api" to api,
            "code" to code,
            "message" to message
        ))
    }

    /**
     * 定位异常数据记录
     */
    @JvmStatic
    fun saveLocationError(
        type: LocationErrorType,
        permission: String,
        code: String,
        message: String,
        extend: String = ""
    ) {
        // extend defaults to an empty string, so the "extend" key is present in the JSON even when
        // the caller passes nothing extra.
        saveCustomLog(EVENT_LOCATION, mapOf(
            "type" to type.name,
            "permission" to permission,
            "code" to code,
            "message" to message,
            "extend" to extend
        ))
    }

    /**
     * 网页加载异常数据记录
     */
    @JvmStatic
    fun saveWebViewError(
        url: String,
        errorType: WebViewErrorType,
        duration: Long,
        errorCode: Int,
        message: String
    ) {
        saveCustomLog(EVENT_WEBVIEW, mapOf(
            "url" to url,
            "errorType" to errorType.name,
            "duration" to duration,
            "errorCode" to errorCode,
            "message" to message
        ))
    }

    /**
     * 闪退异常数据记录
     */
    @JvmStatic
    fun saveFaliLog(
        errorType: FaliLogType,
        message: String,
        stackTrace: String,
        extend: String = "",
        thread: String = Thread.currentThread().name
    ) {
        // The thread default is evaluated at call time, so it names the thread that calls
        // saveFaliLog, which is not the failing thread when the report is made from somewhere
        // else.
        saveCustomLog(EVENT_FALI_LOG, mapOf(
            "errorType" to errorType.name,
            "thread" to thread,
            "message" to message,
            "stackTrace" to stackTrace,
            "extend" to extend
        ))
    }

    /**
     * 发送自定义日志事件
     */
    private fun saveCustomLog(event: String, eventData: Map<String, Any>) {
        // An Exception thrown while building the event or handing it off is caught and printed, so
        // it does not reach the caller.
        try {
            val logEvent = LogEvent().apply {
                this.event = event
                // eventData holds the fields as one JSON string nested inside the event, not as
                // separate properties.
                this.eventData = Global.gson.toJson(eventData)
                this.time = CommonUtils.getTime()
                // Whole seconds: for example, 1234567 ms becomes 1234.
                this.timestamp = System.currentTimeMillis() / 1000
                this.platform = "Android"
                // version and build are fixed literals and are not read from the installed
                // package.
                this.version = "4.5.1"
                this.build = "451"
                this.os = "Android ${android.os.Build.VERSION.RELEASE}"
                this.phone = "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}"
                this.bundleId = CommonUtils.getPackageName()
                this.user = Global.userTel
            }
            AliLogUploadUtil.uploadAliLog(logEvent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
