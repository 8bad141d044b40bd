/*
 * Robolectric tests of what AliLogSaveUtil does when fetching log credentials fails. The error is
 * written under the AliLogUploadUtil tag, no event is stored in LitePal, and the failure message
 * names the cause.
 */
package com.velvefen.manager

import android.util.Log
import com.evsatro.log.LogEvent
import com.velvefen.manager.utils.AliLogSaveUtil
import com.velvefen.manager.utils.CommonUtils
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.TimeUnit

/**
 * Error-level Android log lines under AliLogUploadUtil, read from Robolectric's captured log.
 */
private fun fetchFailures() =
    ShadowLog.getLogsForTag("AliLogUploadUtil").filter { it.type == Log.ERROR }.map { it.msg }

/** Job 11: a failed credentials fetch holds the logs back, and the next one waits a minute (own JVM). */
@RunWith(RobolectricTestRunner::class)
class LogFetchFailureTest {
    @Test
    fun failedFetchIsNotRetriedWithinAMinute() {
        AliLogSaveUtil.saveLog("offline")
        // No backend is listening yet, so the first save ends in one fetch failure.
        idleUntil { fetchFailures().size == 1 }
        val backend = startBackend()
        try {
            AliLogSaveUtil.saveLog("online again")
            // The backend is up now, yet the second fetch still fails with the too-frequent
            // message, and nothing is stored.
            idleUntil { fetchFailures().size == 2 }
            assertTrue(fetchFailures()[1].contains("请求过于频繁"))
            assertEquals(0, LitePal.count(LogEvent::class.java))
        } finally {
            backend.stop()
        }
    }
}

/** Job 11: the backend's refusal is reported with its message (own JVM). */
@RunWith(RobolectricTestRunner::class)
class LogBadAnswerTest {
    @Test
    fun refusedSignIsReportedAndNothingIsSent() {
        val backend = MockWebServer()
        backend.enqueue(MockResponse().setBody("{\"code\":403,\"message\":\"签名错误\"}"))
        // The app's credentials request must arrive on this port, since the test takes it from
        // here.
        backend.start(18080)
        try {
            AliLogSaveUtil.saveLog("x")
            val url = backend.takeRequest(5, TimeUnit.SECONDS)!!.requestUrl
            val timestamp = url.queryParameter("timestamp")
            // The sign parameter must be the lowercase MD5 of the salt-and-timestamp JSON, using
            // the timestamp the request itself carried.
            assertEquals(CommonUtils.md5("{\"salt\":\"SIGN_SALT_PLACEHOLDER\",\"timestamp\":\"$timestamp\"}"), url.queryParameter("sign"))
            idleUntil { fetchFailures().isNotEmpty() }
            assertTrue(fetchFailures().single().contains("签名错误"))
            assertEquals(0, LitePal.count(LogEvent::class.java))
        } finally {
            backend.shutdown()
        }
    }
}
