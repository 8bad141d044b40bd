/*
 * Screen that shows the push connection and alias states and lets the user reconnect, reset the
 * alias, open the phone setup screen or upload logs. The presenter's load posts the first state,
 * and later results arrive as MessageEvent posts. Three main-thread subscribers filter these by
 * action string and write them into the two status labels, closing the progress dialog that the
 * buttons open.
 */
package com.velvefen.manager.activities.pushSetting

import android.app.ProgressDialog
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import com.velvefen.manager.R
import com.velvefen.manager.databinding.ActivityPushSettingBinding
import com.velvefen.manager.model.MessageEvent
import com.velvefen.manager.utils.CommonUtils
import com.velvefen.manager.utils.ThreadManager
import com.velvefen.manager.utils.jpush.JpushUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PushSettingActivity : BaseActivity(), PushSettingView, View.OnClickListener {
    private lateinit var presenter: PushSettingPresenter
    private val binding: ActivityPushSettingBinding by lazy {
        ActivityPushSettingBinding.inflate(layoutInflater)
    }

    /**
     * This dialog is separate from BaseActivity's loadingDialog; the view-interface overrides
     * below use only this one.
     */
    private val progressDialog: ProgressDialog by lazy {
        ProgressDialog(this)
    }

    override fun initView() {
        setContentView(binding.root)
        // This must be registered before fetchData calls load, which posts setPushConnectState;
        // the event is not sticky, so registering later would miss that first state.
        EventBus.getDefault().register(this)
        val btnBack = binding.head.headBackButton
        btnBack.setOnClickListener(this)
        // 重连服务
        binding.btnReconnect.setOnClickListener(this)
        // 重新设置
        binding.btnReset.setOnClickListener(this)
        // 接单设置
        binding.btnIntoSetting.setOnClickListener(this)
        // 上传日志
        binding.btnUploadLogs.setOnClickListener(this)
    }

    override fun initVariables() {
        // This must run before fetchData, because presenter is lateinit and load is called on it
        // next.
        presenter = PushSettingPresenter(this)
    }

    override fun fetchData() {
        presenter.load(this)
    }

    override fun showTitle(title: String) {
        binding.head.headTitleView.text = title
    }

    override fun showProgressDialog(message: String) {
        progressDialog.setMessage(message)
        progressDialog.show()
    }

    override fun dismissProgressDialog() {
        if (progressDialog.isShowing) progressDialog.dismiss()
    }

    override fun showToast(msg: String) {
        CommonUtils.toast(msg)
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = false)
    fun setPushConnectState(event: MessageEvent) {
        // EventBus hands every MessageEvent to all three subscribers, so each one acts only on its
        // own action string.
        if (event.action == "setPushConnectState") {
            progressDialog.run { if (isShowing) dismiss() }
            // A true event.b shows 正常 in green; a false one shows 异常 with event.s0 in parentheses,
            // in red.
            if (event.b) {
                binding.tvConnectionState.text = "正常"
                binding.tvConnectionState.setTextColor(resources.getColor(R.color.text_green))
            } else {
                binding.tvConnectionState.text = "异常(" + event.s0 + ")"
                binding.tvConnectionState.setTextColor(resources.getColor(R.color.text_red))
            }

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = false)
    fun setPushState(event: MessageEvent) {
        // This writes the alias label, not the connection label; the reset button later reads this
        // label's text.
        if (event.action == "setPushState") {
            if (progressDialog.isShowing) progressDialog.dismiss()
            if (event.b) {
                binding.tvAliasState.text = "正常"
                binding.tvAliasState.setTextColor(resources.getColor(R.color.text_green, null))
            } else {
                binding.tvAliasState.text = "异常(" + event.s0 + ")"
                binding.tvAliasState.setTextColor(resources.getColor(R.color.red, null))
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = false)
    fun reconnectComplete(event: MessageEvent) {
        // This makes the same alias-label update as setPushState, but a failure also shows a toast
        // saying the reconnect failed.
        if (event.action == "reconnectComplete") {
            progressDialog.run { if (isShowing) dismiss() }
            if (event.b) {
                binding.tvAliasState.text = "正常"
                binding.tvAliasState.setTextColor(resources.getColor(R.color.text_green, null))
            } else {
                CommonUtils.toast("重连失败")
                binding.tvAliasState.text = "异常(" + event.s0 + ")"
                binding.tvAliasState.setTextColor(resources.getColor(R.color.red, null))
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_into_setting -> startActivity(Intent(this, PhoneSetUpActivity::class.java))
            R.id.btn_reconnect -> {
                // The state is read back from the label text, so the reconnect goes ahead only
                // when the label is anything other than exactly 正常.
                if (binding.tvConnectionState.text == "正常") {
                    CommonUtils.toast("当前连接正常")
                    return
                }
                progressDialog.setMessage("重连中……")
                progressDialog.show()
                // initPush runs on a pool thread, and setAlias is posted to the main looper 10 *
                // 1000 ms = 10 seconds later, whenever initPush happens to finish.
                ThreadManager.getThreadPollProxy().execute { JpushUtils.initPush(this) }
                runOnUiThread {
                    Handler(Looper.getMainLooper()).postDelayed({ JpushUtils.setAlias() }, 10 * 1000)
                }

            }
            R.id.btn_reset -> {
                // A reset needs the alias label not showing 正常 and the connection label showing
                // 正常; if either check fails, it shows a toast and returns before the dialog opens.
                if (binding.tvAliasState.text == "正常") {
                    CommonUtils.toast("当前状态正常")
                    return
                }
                if (binding.tvConnectionState.text != "正常") {
                    CommonUtils.toast("当前连接状态异常")
                    return
                }
                progressDialog.setMessage("重设中……")
                progressDialog.show()
                // The dialog stays up until one of the subscribers above dismisses it.
                JpushUtils.setAlias()
            }
            R.id.btn_upload_logs -> presenter.uploadLogs()
            R.id.head_back_button -> {
                finish()
            }
        }
    }

    /**
     * super.onDestroy cancels OkHttp requests tagged with this class first; unregistering then
     * stops further events from reaching these views.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}
