/*
 * Turns one LogEvent into a protobuf LogGroup body, signs it with the current key pair and
 * security token, and posts it with OkHttp without waiting. The target is the logstore's
 * load-balanced shard path. init must run before upload, because url and resource start empty;
 * after that, updateToken can swap only the credentials. Endpoint, resource and credentials are
 * shared by all uploads and guarded by the instance lock, so each request is built from one
 * consistent set. A 401 answer goes to the expired-token listener; other failures are only written
 * to the Android log.
 */
package com.evsatro.log

import android.content.Context
import android.util.Base64
import android.util.Log
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Sends LogEvents to the log service (its PutLogs HTTP API: a protobuf LogGroup signed with the
 * STS credentials) and stores each event on the phone once.
 */
class AliLogProducer private constructor() {

    /**
     * A fun interface, so Kotlin callers can pass a lambda. It is called on OkHttp's callback
     * thread, not the main thread.
     */
    fun interface OnTokenExpiredListener {
        fun onTokenExpired()
    }

    private val client = OkHttpClient()
    private var url = ""
    private var resource = ""
    private var accessKeyId = ""
    private var accessKeySecret = ""
    private var securityToken = ""
    private var onTokenExpiredListener: OnTokenExpiredListener? = null

    /**
     * endpoint is the region's host (the project is its sub-domain), or a whole http(s) URL.
     */
    @Synchronized
    fun init(context: Context, endpoint: String, project: String, logstore: String, ak: String, sk: String, token: String) {
        // Also the last line of the string to sign, so the path that is signed and the path that
        // is posted to always match.
        resource = "/logstores/$logstore/shards/lb"
        // A value starting with http is used as given and must not end in a slash, since resource
        // begins with one. Any other value gets https and the project as its first host label.
        url = (if (endpoint.startsWith("http")) endpoint else "https://$project.$endpoint") + resource
        updateToken(ak, sk, token)
    }

    @Synchronized
    fun updateToken(ak: String, sk: String, token: String) {
        accessKeyId = ak
        accessKeySecret = sk
        securityToken = token
    }

    fun setOnTokenExpiredListener(listener: OnTokenExpiredListener) {
        onTokenExpiredListener = listener
    }

    fun upload(event: LogEvent) {
        // Saving only unsaved events lets stored events be sent again without creating a second
        // row.
        if (!event.isSaved) {
            event.save()
        }
        // enqueue returns at once. Nothing here retries a failed send; only the stored row
        // remains.
        client.newCall(signedRequest(logGroup(event))).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.w(TAG, "日志发送失败: ${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response body on every branch.
                response.use {
                    // 401 is read as expired credentials, and the listener is the one place that
                    // can supply new ones through updateToken.
                    if (it.code() == 401) {
                        onTokenExpiredListener?.onTokenExpired()
                    } else if (!it.isSuccessful) {
                        Log.w(TAG, "日志发送失败: ${it.code()} ${it.body()?.string()}")
                    }
                }
            }
        })
    }

    @Synchronized
    private fun signedRequest(body: ByteArray): Request {
        // Uppercase hex. The same text is sent as Content-MD5 and placed in the string to sign.
        val md5 = MessageDigest.getInstance("MD5").digest(body).joinToString("") { "%02X".format(it) }
        // Locale.US keeps day and month names in English whatever the phone's language, and the
        // zone is set to GMT to match the literal suffix.
        val date = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("GMT") }.format(Date())
        // A sorted map keeps these headers in key order, the order in which they must appear in
        // the string to sign.
        val logHeaders = sortedMapOf(
            "x-acs-security-token" to securityToken,
            "x-log-apiversion" to "0.6.0",
            "x-log-bodyrawsize" to body.size.toString(),
            "x-log-signaturemethod" to "hmac-sha1"
        )
        // Newline-joined: verb, MD5, content type, date, each sorted header as key:value, then the
        // resource.
        val toSign = listOf("POST", md5, CONTENT_TYPE, date, logHeaders.map { "${it.key}:${it.value}" }.joinToString("\n"), resource)
            .joinToString("\n")
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(accessKeySecret.toByteArray(), "HmacSHA1")) }
        // NO_WRAP keeps the Base64 on one line, as a header value must be.
        val signature = Base64.encodeToString(mac.doFinal(toSign.toByteArray()), Base64.NO_WRAP)
        val builder = Request.Builder().url(url)
            .header("Content-MD5", md5)
            .header("Date", date)
            .header("Authorization", "LOG $accessKeyId:$signature")
            .post(RequestBody.create(MediaType.parse(CONTENT_TYPE), body))
        // The signed headers are sent with exactly the values that were signed.
        logHeaders.forEach { builder.header(it.key, it.value) }
        return builder.build()
    }

    /**
     * LogGroup { Log Logs = 1 } where Log { uint32 Time = 1; Content Contents = 2 } and
     * Content { string Key = 1; string Value = 2 }.
     */
    private fun logGroup(event: LogEvent): ByteArray {
        val contents = listOf(
            "event" to event.event, "eventData" to event.eventData, "time" to event.time,
            "timestamp" to event.timestamp.toString(), "platform" to event.platform,
            "version" to event.version, "build" to event.build, "os" to event.os,
            "phone" to event.phone, "bundleId" to event.bundleId, "user" to event.user
        )
        // Log message: field 1 is the time as a varint under tag 0x08, then each key and value
        // follows as a nested Content in field 2.
        val log = ByteArrayOutputStream()
        log.varint(1 shl 3)
        log.varint(event.timestamp)
        for ((key, value) in contents) {
            val content = ByteArrayOutputStream()
            content.field(1, key.toByteArray())
            // A null value is sent as an empty string, so every key is always present.
            content.field(2, (value ?: "").toByteArray())
            log.field(2, content.toByteArray())
        }
        // The finished Log is wrapped as field 1 of the LogGroup.
        return ByteArrayOutputStream().apply { field(1, log.toByteArray()) }.toByteArray()
    }

    /**
     * Base-128 varint for non-negative values: low seven bits first, with the high bit set on
     * every byte but the last. For example, 300 writes 0xAC then 0x02.
     */
    private fun ByteArrayOutputStream.varint(value: Long) {
        var v = value
        while (v >= 0x80) {
            write(((v and 0x7F) or 0x80).toInt())
            v = v ushr 7
        }
        write(v.toInt())
    }

    private fun ByteArrayOutputStream.varint(value: Int) = varint(value.toLong())

    private fun ByteArrayOutputStream.field(number: Int, bytes: ByteArray) {
        // Wire type 2 (length-delimited): field 1 gets tag 0x0A and field 2 gets 0x12, then the
        // byte length as a varint, then the bytes.
        varint((number shl 3) or 2)
        varint(bytes.size)
        write(bytes)
    }

    companion object {
        private const val TAG = "AliLogProducer"
        private const val CONTENT_TYPE = "application/x-protobuf"
        /**
         * Created eagerly with the class, so getInstance always returns this one object.
         */
        private val instance = AliLogProducer()

        @JvmStatic
        fun getInstance(): AliLogProducer = instance
    }
}
