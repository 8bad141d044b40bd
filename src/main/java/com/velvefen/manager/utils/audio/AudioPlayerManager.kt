/*
 * Plays a bundled raw sound as a media-usage ringtone and keeps at most one ringtone at a time,
 * with every method synchronized on the object. play never interrupts a sound that is still
 * playing. Otherwise it drops the old ringtone and starts the new one. playNewOrderSound puts a
 * preference check in front of play.
 */
package com.velvefen.manager.utils.audio

import android.content.ContentResolver
import android.content.Context
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri

import com.velvefen.manager.R
import com.velvefen.manager.utils.SharedPreferenceUtil

/**
 * @describe：音频播放管理器
 */
object AudioPlayerManager {

    private var ringtone: Ringtone? = null

    @Synchronized
    fun play(context: Context, audioId: Int) {
        if (ringtone?.isPlaying == true) {
            return
        }
        stop()
        val uri: Uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                + "://" + context.packageName + "/" + audioId)
        ringtone = RingtoneManager.getRingtone(context.applicationContext, uri)?.apply {
            audioAttributes = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build()
            play()
        }
    }

    @Synchronized
    fun playNewOrderSound(context: Context) {
        // The one-argument getBoolean reads an unset key as true, so the sound plays until the
        // preference is stored as false.
        if (!SharedPreferenceUtil.getBoolean("notification_sound")) {
            return
        }
        play(context, R.raw.have_new_order)
    }

    @Synchronized
    fun stop() {
        ringtone?.apply {
            if (!this.isPlaying)
                return@apply
            stop()
        }
        // The reference is cleared whether or not the ringtone was playing, so the next play
        // starts fresh.
        ringtone = null
    }
}
