/*
 * Drives the push settings screen, the phone setup guide, the JPush receiver, NotifyService and
 * PushHelper under Robolectric, checking only what a user or the system would see: label text and
 * colour, toasts, dialogs, started activities and media players. Each test calls the receiver's
 * callbacks directly with hand-built JPush values, and an already open screen must reflect them,
 * so the order of a receiver call and the assertion after it matters. Clicks drain the main looper
 * before anything is checked. The PushHelper test runs against a backend stub that must be stopped
 * however the test ends.
 */
package com.velvefen.manager

import android.app.Notification
import android.app.ProgressDialog
import android.app.Service
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.jpush.android.api.JPushMessage
import cn.jpush.android.api.NotificationMessage
import com.velvefen.manager.activities.pushSetting.PhoneSetUpActivity
import com.velvefen.manager.activities.pushSetting.PushSettingActivity
import com.velvefen.manager.utils.Global
import com.velvefen.manager.utils.NotifyService
import com.velvefen.manager.utils.SharedPreferenceUtil
import com.velvefen.manager.utils.jpush.PushHelper
import com.velvefen.manager.utils.jpush.PushMessageReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** Jobs 7 to 10: the push settings screen, the phone guide, the JPush receiver, NotifyService. */
@RunWith(RobolectricTestRunner::class)
class PushSettingTest {
    /**
     * Every receiver callback gets the application context and never the activity, so the open
     * screen must pick up each report on its own.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val receiver = PushMessageReceiver()

    /**
     * Builds an alias operation result: errorCode 0 means success, and any other code, such as
     * 6002, is a failure the screen shows in brackets. The sequence is fixed at 100 because no
     * test matches it to a request.
     */
    private fun alias(errorCode: Int) = JPushMessage().apply { this.errorCode = errorCode; sequence = 100 }
    private fun PushSettingActivity.label(id: Int) = findViewById<TextView>(id)
    /**
     * Clicks, then runs every task queued on the main looper, so any toast, dialog or label change
     * the click posts exists before the next assertion.
     */
    private fun PushSettingActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun labelsShowWhatTheReceiverReports() {
        // setup() takes the activity through create, start, resume and visible, so the screen is
        // showing before the receiver is called.
        val screen = Robolectric.buildActivity(PushSettingActivity::class.java).setup().get()
        assertEquals("订阅设置", screen.label(R.id.head_titleView).text)
        // on opening, the label shows the connection state JPush reports (no server here)
        assertEquals("异常(未连接)", screen.label(R.id.tv_connection_state).text)
        // The label follows the latest report, not the first: true gives the normal text in
        // text_green, and a later false brings back the not-connected text in text_red.
        receiver.onConnected(app, true)
        assertEquals("正常", screen.label(R.id.tv_connection_state).text)
        assertEquals(app.getColor(R.color.text_green), screen.label(R.id.tv_connection_state).currentTextColor)
        receiver.onConnected(app, false)
        assertEquals("异常(未连接)", screen.label(R.id.tv_connection_state).text)
        assertEquals(app.getColor(R.color.text_red), screen.label(R.id.tv_connection_state).currentTextColor)
        // Alias results work the same way, but a failure such as 6002 puts the code in brackets
        // and uses R.color.red, not the text_red of the connection label.
        receiver.onAliasOperatorResult(app, alias(0))
        assertEquals("正常", screen.label(R.id.tv_alias_state).text)
        receiver.onAliasOperatorResult(app, alias(6002))
        assertEquals("异常(6002)", screen.label(R.id.tv_alias_state).text)
        assertEquals(app.getColor(R.color.red), screen.label(R.id.tv_alias_state).currentTextColor)
    }

    @Test
    fun buttonsActOnlyWhenSomethingIsWrong() {
        val screen = Robolectric.buildActivity(PushSettingActivity::class.java).setup().get()
        // While both states are healthy, each button answers only with a toast.
        receiver.onConnected(app, true)
        receiver.onAliasOperatorResult(app, alias(0))
        screen.click(R.id.btn_reconnect)
        assertEquals("当前连接正常", ShadowToast.getTextOfLatestToast())
        screen.click(R.id.btn_reset)
        assertEquals("当前状态正常", ShadowToast.getTextOfLatestToast())

        // After a failed connection and a failed alias, reset is still refused with a toast about
        // the connection, so the connection must be fixed before the alias can be reset.
        receiver.onConnected(app, false)
        receiver.onAliasOperatorResult(app, alias(6002))
        screen.click(R.id.btn_reset)
        assertEquals("当前连接状态异常", ShadowToast.getTextOfLatestToast())
        // Reconnect opens a progress dialog. Ten seconds of looper time pass, then the connected
        // report arrives, and after it the dialog must be gone.
        screen.click(R.id.btn_reconnect)
        val dialog = ShadowDialog.getLatestDialog() as ProgressDialog
        assertEquals("重连中……", shadowOf(dialog).message)
        assertTrue(dialog.isShowing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        receiver.onConnected(app, true)
        assertFalse(dialog.isShowing)

        // The test reuses the same dialog object for reset: its message changes, it shows again,
        // and the alias success report closes it and updates the alias label.
        screen.click(R.id.btn_reset)
        assertEquals("重设中……", shadowOf(dialog).message)
        assertTrue(dialog.isShowing)
        receiver.onAliasOperatorResult(app, alias(0))
        assertFalse(dialog.isShowing)
        assertEquals("正常", screen.label(R.id.tv_alias_state).text)

        // The guide button must start PhoneSetUpActivity, and the header back button finishes the
        // screen.
        screen.click(R.id.btn_into_setting)
        assertEquals(PhoneSetUpActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        screen.click(R.id.head_back_button)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun phoneGuideShowsEachMakersLayout() {
        // Each pair is a manufacturer string and the tag the guide's root layout must carry.
        // Upper, lower and mixed case all map to a lower-case tag, SANSUNG and the Chinese maker
        // name both map to samsung, and an unlisted maker such as Google falls back to oppo.
        val makers = listOf("HUAWEI" to "huawei", "oppo" to "oppo", "vivo" to "vivo", "Xiaomi" to "xiaomi",
            "Meizu" to "meizu", "SANSUNG" to "samsung", "三星" to "samsung", "Google" to "oppo")
        for ((maker, layout) in makers) {
            // The manufacturer is set before the activity is built, so the guide must read it when
            // it picks its layout.
            ShadowBuild.setManufacturer(maker)
            val guide = Robolectric.buildActivity(PhoneSetUpActivity::class.java).setup().get()
            // The maker string is the assertion message, so a failure names the manufacturer that
            // got the wrong layout. The tag is read from the first child of the content frame,
            // which is the inflated root.
            assertEquals(maker, layout, guide.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).tag)
            assertEquals("接单设置", guide.findViewById<TextView>(R.id.head_titleView).text)
            guide.findViewById<View>(R.id.head_back_button).performClick()
            assertTrue(guide.isFinishing)
        }
    }

    @Test
    fun newNotificationPlaysTheOrderSoundUnlessThePageSwitchedItOff() {
        // The create listener sees every MediaPlayer made, so this list records any player the
        // receiver makes, even one the test never holds.
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        // The tone is identified by its android.resource URI. ShadowMediaPlayer needs MediaInfo
        // registered for that source, here a 400 ms duration and no preparation delay, or setting
        // it as a data source fails.
        val tone = DataSource.toDataSource(app, Uri.parse("android.resource://${app.packageName}/${R.raw.have_new_order}"))
        ShadowMediaPlayer.addMediaInfo(tone, ShadowMediaPlayer.MediaInfo(400, 0))
        // The music stream gets a non-zero volume, so a silent stream cannot be why no player
        // starts.
        app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        // With notification_sound false, a notification must create no player at all. With it
        // true, some player must be started on the order tone.
        SharedPreferenceUtil.putBoolean("notification_sound", false)
        receiver.onNotifyMessageArrived(app, NotificationMessage())
        assertTrue(players.isEmpty())
        SharedPreferenceUtil.putBoolean("notification_sound", true)
        receiver.onNotifyMessageArrived(app, NotificationMessage())
        assertTrue(players.any { it.dataSource == tone && it.state == ShadowMediaPlayer.State.STARTED })
    }

    @Test
    fun notifyServiceKeepsALastingNotification() {
        // create() runs only onCreate. onStartCommand is then called directly with a null intent,
        // which it must accept, and it must return START_STICKY so the system restarts the service
        // after killing it.
        val controller = Robolectric.buildService(NotifyService::class.java).create()
        assertEquals(Service.START_STICKY, controller.get().onStartCommand(null, 0, 1))
        // The foreground notification must carry FLAG_ONGOING_EVENT, so it cannot be swiped away,
        // and must use the app name as its title.
        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun setTagsBindsTheTeamAliasTheBackendGivesForTheToken() {
        // The stub is stopped in finally, so a failed assertion does not leave it running for
        // later tests.
        val backend = startBackend()
        try {
            // setTags sends the current Global.token to the backend. For this token the stub
            // answers team_1001, which must end up both in the alias preference and in
            // Global.alias.
            Global.token = "demo-token"
            PushHelper.getInstance()!!.setTags()
            idleUntil { SharedPreferenceUtil.getString("alias") == "team_1001" }
            assertEquals("team_1001", Global.alias)
                // A token the stub does not know must leave the stored alias unchanged after a
                // second of idling, neither cleared nor replaced.
                Global.token = "someone-else"
            PushHelper.getInstance()!!.setTags()
            idleFor(1000)
            assertEquals("team_1001", SharedPreferenceUtil.getString("alias"))
        } finally {
            backend.stop()
        }
    }
}
