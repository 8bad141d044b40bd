/*
 * Holds log events in a buffer until a log producer has been set up with temporary STS credentials
 * fetched from the server, then forwards events to AliLogProducer. uploadAliLog queues events
 * while setup is incomplete and triggers init. init registers a token-expiry listener and fetches
 * credentials; on success it initializes the producer and flushes the queue. Reads and writes of
 * the queue happen while synchronized on pendingLogs. Credential fetches are rate-limited by the
 * time of the last failure, and when the is_independent integer resource equals 1 nothing is
 * initialized or sent.
 */
package com.velvefen.manager.utils

import android.util.Log
import com.alibaba.fastjson.JSON
import com.google.gson.Gson
import com.velvefen.manager.MyApplication
import com.velvefen.manager.R
import com.velvefen.manager.model.AliLogStsToken
import com.velvefen.manager.utils.http.UrlConstants
import com.evsatro.log.AliLogProducer
import com.evsatro.log.LogEvent
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback
import okhttp3.Call
import java.util.TreeMap

object AliLogUploadUtil {
    private const val TAG = "AliLogUploadUtil"

    // 日志类缓冲区与状态控制
    private val pendingLogs = mutableListOf<LogEvent>()
    /**
     * isInitialized becomes true only after a first fetch succeeds; isInitializing stays true
     * while that fetch is pending and is reset on either result.
     */
    private var isInitialized = false
    private var isInitializing = false

    //上次获取失败时间
    private var lastFetchFailedTime = 0L
    /**
     * 60,000 ms. Because lastFetchFailedTime starts at 0, the first fetch is never held back by
     * this window.
     */
    private const val FETCH_INTERVAL = 1000 * 60

    // 您的阿里云日志服务配置 (STS 模式)
    private const val ENDPOINT = "cn-hangzhou.log.aliyuncs.com"
    private const val PROJECT = "front-keloopadmin"
    private const val LOGSTORE = "diaoduduan"

    /**
     * 上传日志事件
     * @param logEvent 需要上传的日志事件对象
     */
    fun uploadAliLog(logEvent: LogEvent){
        if (isIndependent()) {
            return
        }

        // The flag is checked again inside the lock because the success callback can set it
        // between the two checks; without the second check, an event could be queued after the
        // flush and never sent.
        if (!isInitialized) {
            synchronized(pendingLogs) {
                if (!isInitialized) {
                    // pendingLogs缓存的日志太多，会占用内存，一般情况下也不会超过100条日志，加判断防止内存溢出
                    if (pendingLogs.size < 100) {
                        // At most 100 events are held; any event that arrives while 100 are
                        // waiting is dropped and never uploaded.
                        pendingLogs.add(logEvent)
                    }

                    // Calling init from here means that, after a failed first fetch, the next
                    // queued event retries setup, subject to the one-minute limit in
                    // fetchStsTokenFromServer.
                    if (!isInitializing) {
                        init()
                    }
                    // The event now waits in the queue until the flush in onSuccess sends it.
                    return
                }
            }
        }
        AliLogProducer.getInstance().upload(logEvent)
    }

    /**
     * 是否为独立版
     */
    private fun isIndependent(): Boolean {
        return try {
            // If the resource cannot be read, the build counts as not independent, so logging
            // stays enabled.
            MyApplication.getInstance().resources.getInteger(R.integer.is_independent) == 1
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 正式初始化SDK
     */
    fun init(){
        if (isIndependent()) {
            return
        }

        // 避免多次重复初始化
        if (isInitialized || isInitializing) return

        // Setting this before the fetch makes later uploadAliLog calls only queue their events
        // instead of starting another init.
        isInitializing = true

        // 注册 Token 过期回调，实现自动刷新
        AliLogProducer.getInstance().setOnTokenExpiredListener {
            // On expiry, new credentials are fetched through refreshStsToken and passed to
            // updateToken; the producer is not initialized again.
            Log.w(TAG, "STS Token 已过期或无效，正在重新获取...")
            refreshStsToken()
        }

        // 首先从服务端获取 STS 临时凭证
        fetchStsTokenFromServer(object : StsTokenCallback {
            override fun onSuccess(ak: String, sk: String, token: String) {
                // 使用获取到的 STS 临时凭证初始化阿里云日志
                AliLogProducer.getInstance().init(
                    MyApplication.getInstance(),
                    ENDPOINT,
                    PROJECT,
                    LOGSTORE,
                    ak,
                    sk,
                    token
                )

                // 标记初始化完成，并刷新队列中堆积的日志
                synchronized(pendingLogs) {
                    // The flags and the flush share the lock used by uploadAliLog, so a concurrent
                    // event is either flushed here or, once isInitialized is true, uploaded
                    // directly.
                    isInitialized = true
                    isInitializing = false
                    pendingLogs.forEach { AliLogProducer.getInstance().upload(it) }
                    pendingLogs.clear()
                }

                Log.i(TAG, "阿里云日志服务初始化成功，已补发缓存日志")
            }

            override fun onFailure(error: String) {
                synchronized(pendingLogs) {
                    // Only isInitializing is reset; queued events stay buffered until a later
                    // uploadAliLog call runs init again.
                    isInitializing = false
                }
                Log.e(TAG, "首次获取 STS Token 失败: $error")
            }
        })
    }

    /**
     * 刷新 STS Token（用于 Token 过期后的自动刷新）
     */
    private fun refreshStsToken(){
        fetchStsTokenFromServer(object : StsTokenCallback {
            override fun onSuccess(ak: String, sk: String, token: String) {
                // 更新生产者中的token
                AliLogProducer.getInstance().updateToken(ak, sk, token)
                Log.i(TAG, "STS Token 更新成功")
            }

            // A failed refresh is only logged, and the producer keeps the credentials it already
            // has.
            override fun onFailure(error: String) {
                Log.e(TAG, "刷新 STS Token 失败: $error")
            }
        })
    }

    /**
     * 从服务端获取 STS 临时凭证
     * @param callback 回调接口，处理成功或失败的情况
     */
    private fun fetchStsTokenFromServer(callback: StsTokenCallback){
        val currentTimeMillis = System.currentTimeMillis()
        // Example: a failure at time T and a new call at T+20000 ms gives 20000 < 60000, so no
        // request is made and the message reports (60000 − 20000) / 1000 = 40 seconds.
        if (currentTimeMillis - lastFetchFailedTime < FETCH_INTERVAL) {
            // 频率限制提示
            callback.onFailure("请求过于频繁，请在 ${(FETCH_INTERVAL - (currentTimeMillis - lastFetchFailedTime)) / 1000} 秒后重试")
            return
        }

        val timestamp: String = "${currentTimeMillis / 1000}"
        // TreeMap keeps the keys in sorted order, so the JSON string that is hashed has the same
        // key order on every call; only timestamp and the resulting sign are sent as request
        // parameters.
        val signParams = TreeMap<String, String>()
        signParams["salt"] = "SIGN_SALT_PLACEHOLDER"
        signParams["timestamp"] = timestamp
        val json = Gson().toJson(signParams)
        val sign = CommonUtils.md5(json)

        // 使用 OkHttpUtils 发起 HTTP GET 请求获取 STS Token
        OkHttpUtils.get().url(UrlConstants.GET_ALI_LOG_STS_TOKEN)
            .addParams("timestamp", timestamp)
            .addParams("sign", sign)
            .headers(CommonUtils.getHeader())
            .build().execute(object : StringCallback() {
            override fun onError(call: Call, e: Exception, id: Int) {
                // Every kind of failure records its time here or below, which starts a new
                // one-minute window.
                lastFetchFailedTime = System.currentTimeMillis()
                callback.onFailure(e.message ?: "获取 STS Token 网络异常")
            }

            override fun onResponse(response: String, id: Int) {
                try {
                    val json = JSON.parseObject(response)
                    // code == 200 判定为成功
                    val code = json.getInteger("code")
                    // A missing code or any value other than 200 counts as a failure.
                    if (code != null && code == 200) {
                        // If the data object is missing, the resulting exception is handled by the
                        // catch below as a failed fetch.
                        val data = json.getJSONObject("data")
                        val token = AliLogStsToken(
                            data.getString("AccessKeyId"),
                            data.getString("AccessKeySecret"),
                            data.getString("SecurityToken")
                        )
                        callback.onSuccess(token.accessKeyId, token.accessKeySecret, token.securityToken)
                    } else {
                        // The "message" field is used first, and "msg" only when "message" is
                        // absent.
                        val msg = json.getString("message") ?: json.getString("msg")
                        lastFetchFailedTime = System.currentTimeMillis()
                        callback.onFailure(msg ?: "获取 STS Token 失败")
                    }
                } catch (e: Exception) {
                    // A response that cannot be parsed also starts the rate-limit window, the same
                    // as a network error.
                    lastFetchFailedTime = System.currentTimeMillis()
                    callback.onFailure("解析 STS Token 响应异常: ${e.message}")
                }
            }
        })
    }

    /**
     * STS Token 获取回调接口
     */
    interface StsTokenCallback {
        /**
         * 失败回调
         * @param error 错误信息
         */
        fun onFailure(error: String)

        /**
         * 成功回调
         * @param ak AccessKeyId
         * @param sk AccessKeySecret
         * @param token 临时 token
         */
        fun onSuccess(ak: String, sk: String, token: String)
    }
}
