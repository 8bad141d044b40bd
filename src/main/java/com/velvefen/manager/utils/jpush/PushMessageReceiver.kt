/*
 * Turns JPush callbacks into EventBus MessageEvents for the push settings screen, and plays the
 * new-order sound when a notification arrives.
 */
package com.velvefen.manager.utils.jpush

import android.content.Context
import cn.jpush.android.api.JPushMessage
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver
import com.velvefen.manager.model.MessageEvent
import com.velvefen.manager.utils.audio.AudioPlayerManager
import org.greenrobot.eventbus.EventBus

/**
 * Receives JPush's callbacks: connection and alias state go to the push settings screen, a new
 * notification plays the new-order sound.
 */
class PushMessageReceiver : JPushMessageReceiver() {

    override fun onConnected(context: Context, isConnected: Boolean) {
        // The success flag is the connection state; the detail is empty when connected and 未连接
        // when not.
        EventBus.getDefault().post(MessageEvent("setPushConnectState", isConnected, if (isConnected) "" else "未连接"))
    }

    override fun onAliasOperatorResult(context: Context, message: JPushMessage) {
        // The helper is told first, so its pending entry is cleared and any failure logged. The
        // event then reports errorCode 0 as success and carries the code as text.
        TagAliasOperatorHelper.getInstance().onAliasOperatorResult(context, message)
        EventBus.getDefault().post(MessageEvent("setPushState", message.errorCode == 0, message.errorCode.toString()))
    }

    override fun onTagOperatorResult(context: Context, message: JPushMessage) {
        TagAliasOperatorHelper.getInstance().onTagOperatorResult(context, message)
    }

    override fun onNotifyMessageArrived(context: Context, message: NotificationMessage) {
        AudioPlayerManager.playNewOrderSound(context)
    }
}
