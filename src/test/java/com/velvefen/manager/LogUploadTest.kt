/*
 * Drives AliLogSaveUtil, AliLogProducer and the push settings screen under Robolectric against two
 * local servers: a backend stub that hands out credentials, and a MockWebServer that receives the
 * log uploads. The tests check that events are stored once, that each upload is signed exactly as
 * AliLogProducer builds it, and that a 401 brings new credentials. They also check that the screen
 * resends at most the newest 3000 stored events. The tests run in name order, a to e.
 */
package com.velvefen.manager

import android.util.Base64
import android.view.View
import com.evsatro.log.AliLogProducer
import com.evsatro.log.LogEvent
import com.velvefen.manager.activities.pushSetting.PushSettingActivity
import com.velvefen.manager.utils.AliLogSaveUtil
import backend.BackendStub
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.litepal.LitePal
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Job 11: events are stored and sent with STS credentials from the backend; the settings screen sends them again. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class LogUploadTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var backend: BackendStub
    private val logService = MockWebServer()

    @Before
    fun setUp() {
        backend = startBackend()
        // With an empty queue, the server answers each request with a plain 200 instead of waiting
        // for a queued response.
        logService.setDispatcher(QueueDispatcher().apply { setFailFast(MockResponse()) })
        logService.start()
    }

    @After
    fun tearDown() {
        backend.stop()
        logService.shutdown()
    }

    private fun stored() = LitePal.findAll(LogEvent::class.java)

    /** Once the credentials are there, each event is stored as it is recorded. */
    private fun recordWithCredentials(message: String) {
        val before = stored().size
        AliLogSaveUtil.saveLog(message)
        idleUntil { stored().size == before + 1 }
    }

    /** The log service itself can't be reached from here: send to a local one. */
    private fun useLocalLogService(token: String) = AliLogProducer.getInstance()
        .init(app, logService.url("").toString().trimEnd('/'), "project", "store", "key-0", "secret-0", token)

    private fun uploadFromSettings() {
        // setup runs the activity through create, start and resume, so the button exists before
        // the click.
        Robolectric.buildActivity(PushSettingActivity::class.java).setup().get()
            .findViewById<View>(R.id.btn_upload_logs).performClick()
        idleFor(100)
    }

    /**
     * ISO-8859-1 maps each byte to one char, so the protobuf body can be searched for ASCII marker
     * text. clone leaves the recorded body readable again.
     */
    private fun RecordedRequest.text() = body.clone().readString(Charsets.ISO_8859_1)

    @Test
    fun a_eventRecordedBeforeTheCredentialsArriveIsKeptThenSent() {
        AliLogSaveUtil.saveLog("started")
        // Nothing is stored right away: the event waits until the credentials arrive.
        assertTrue(stored().isEmpty())
        idleUntil { stored().size == 1 }
        val event = stored().single()
        assertEquals("Log", event.event)
        assertEquals("{\"message\":\"started\"}", event.eventData)
        assertEquals(listOf("Android", "4.5.1", "451", "com.velvefen.manager"),
            listOf(event.platform, event.version, event.build, event.bundleId))
    }

    @Test
    fun b_eventsAreSignedAndAnExpiredTokenIsRefreshed() {
        recordWithCredentials("ready")
        useLocalLogService("token-0")
        // The first upload is answered 401, the case that triggers the expired-token listener.
        logService.enqueue(MockResponse().setResponseCode(401).setBody("{\"errorCode\":\"Unauthorized\"}"))
        AliLogSaveUtil.saveLog("one")
        val first = logService.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/logstores/store/shards/lb", first.path)
        val md5 = first.getHeader("Content-MD5")
        val digest = MessageDigest.getInstance("MD5").digest(first.body.clone().readByteArray())
        assertEquals(digest.joinToString("") { "%02X".format(it) }, md5)
        // Rebuilds the string to sign in the producer's order. bodyrawsize equals the sent size
        // because the body goes uncompressed.
        val toSign = listOf("POST", md5, "application/x-protobuf", first.getHeader("Date"),
            "x-acs-security-token:token-0", "x-log-apiversion:0.6.0", "x-log-bodyrawsize:${first.bodySize}",
            "x-log-signaturemethod:hmac-sha1", "/logstores/store/shards/lb").joinToString("\n")
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec("secret-0".toByteArray(), "HmacSHA1")) }
        assertEquals("LOG key-0:" + Base64.encodeToString(mac.doFinal(toSign.toByteArray()), Base64.NO_WRAP),
            first.getHeader("Authorization"))
        assertTrue(first.text().contains("{\"message\":\"one\"}"))

        idleFor(2000) // the listener fetches new credentials from the backend
        AliLogSaveUtil.saveLog("two")
        val second = logService.takeRequest(5, TimeUnit.SECONDS)!!
        // After the refresh, the token and key come from the backend, whose key begins with STS.
        assertNotEquals("token-0", second.getHeader("x-acs-security-token"))
        assertTrue(second.getHeader("Authorization")!!.startsWith("LOG STS."))
    }

    @Test
    fun c_settingsScreenSaysWhenThereAreNoLogs() {
        uploadFromSettings()
        assertEquals("没有日志记录", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun d_settingsScreenSendsTheStoredLogsAgain() {
        recordWithCredentials("one")
        recordWithCredentials("two")
        useLocalLogService("token-0")
        uploadFromSettings()
        assertEquals("上传成功！", ShadowToast.getTextOfLatestToast())
        // Each of the two stored events goes in its own request.
        val sent = (1..2).map { logService.takeRequest(5, TimeUnit.SECONDS)!!.text() }
        assertTrue(sent.any { it.contains("\"one\"") } && sent.any { it.contains("\"two\"") })
        // The resent rows already exist, so sending them adds no rows.
        assertEquals("sent, not stored again", 2, stored().size)
    }

    @Test
    fun e_settingsScreenSendsOnlyTheNewest3000() {
        recordWithCredentials("#0#")
        // One recorded row plus 3001 saved directly make 3002 rows, each with a #n# marker in
        // eventData.
        repeat(3001) { LogEvent().apply { eventData = "#${it + 1}#" }.save() }
        useLocalLogService("token-0")
        uploadFromSettings()
        val sent = (1..3000).map { logService.takeRequest(5, TimeUnit.SECONDS)!!.text() }
        val markers = sent.map { Regex("#(\\d+)#").find(it)!!.groupValues[1].toInt() }.toSet()
        // The newest 3000 of markers 0 to 3001 are 2 to 3001, so #0# and #1# are left out.
        assertEquals((2..3001).toSet(), markers)
    }
}
