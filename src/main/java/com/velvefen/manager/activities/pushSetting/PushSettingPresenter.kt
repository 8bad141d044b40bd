/*
 * Drives the push settings screen. load sets the title, posts the current JPush connection state
 * over EventBus and requests the alias list. uploadLogs reads at most the last 3000 stored
 * LogEvent rows and passes each one to the Ali log uploader, reporting the outcome through view
 * toasts.
 */
package com.velvefen.manager.activities.pushSetting

import android.content.Context
import cn.jpush.android.api.JPushInterface
import com.velvefen.manager.MyApplication
import com.velvefen.manager.model.MessageEvent
import com.velvefen.manager.utils.AliLogUploadUtil
import com.velvefen.manager.utils.jpush.TagAliasOperatorHelper
import com.evsatro.log.LogEvent
import org.greenrobot.eventbus.EventBus
import org.litepal.LitePal

class PushSettingPresenter(view: PushSettingView) : BasePresenter<PushSettingView>(view) {

    fun load(context: Context) {
        // view!! throws if destroy() has already cleared the view.
        view!!.showTitle("订阅设置")
        // 获取长连接状态，交给连接状态的标签
        val connected = JPushInterface.getConnectionState(context)
        EventBus.getDefault().post(MessageEvent("setPushConnectState", connected, if (connected) "" else "未连接"))
        // 获取别名列表
        getAllTags()
    }

    /**
     * 获取已设置的别名列表
     */
    fun getAllTags() {
        val tagAliasBean = TagAliasOperatorHelper.TagAliasBean()
        tagAliasBean.action = TagAliasOperatorHelper.ACTION_GET
        tagAliasBean.isAliasAction = true
        // Sends an ACTION_GET alias request with 100 and the application context; nothing comes
        // back to the caller here.
        TagAliasOperatorHelper.getInstance()!!.handleAction(MyApplication.getInstance(), 100, tagAliasBean)
    }

    // 上传日志到Ali服务器
    fun uploadLogs() {
        val logEvents = mutableListOf<LogEvent>()
        //从数据库读取记录
        if (LitePal.count(LogEvent::class.java) > 3000) {
            logEvents.addAll(LitePal.limit(3000)
                .offset(LitePal.count(LogEvent::class.java) - 3000)
                .find(LogEvent::class.java))
        } else {
            logEvents.addAll(LitePal.findAll(LogEvent::class.java))
        }

        if (logEvents.isEmpty()) {
            view!!.showToast("没有日志记录")
            return
        }

        // 上传到阿里云
        logEvents.forEach {
            AliLogUploadUtil.uploadAliLog(it)
        }
        view!!.showToast("上传成功！")

    }

}
