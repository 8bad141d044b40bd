/*
 * Gives activities a fixed startup order: onCreate calls initView, then initVariables, then
 * fetchData, so subclasses build views before setting up state and load data last. It also keeps
 * one lazily built LoadingDialog that is reused on every show, and on destroy cancels OkHttp
 * requests tagged with the activity's class.
 */
package com.velvefen.manager.activities.pushSetting

import android.app.ProgressDialog
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.velvefen.manager.R
import com.velvefen.manager.views.LoadingDialog
import com.zhy.http.okhttp.OkHttpUtils

abstract class BaseActivity : AppCompatActivity() {

    private var loadingDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initView()
        initVariables()
        fetchData()
    }

    protected abstract fun initView()

    protected abstract fun initVariables()

    protected abstract fun fetchData()

    protected fun showProgressDialog() {
        // Built only on the first call and reused afterwards; touching outside it does not close
        // it.
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog(this, R.style.loading_dialog)
            loadingDialog!!.setCanceledOnTouchOutside(false)
        }
        loadingDialog!!.show()
    }

    protected open fun dismissProgressDialog() {
        if (loadingDialog != null) {
            loadingDialog!!.dismiss()
        }
    }

    override fun onDestroy() {
        OkHttpUtils.getInstance().cancelTag(javaClass)
        super.onDestroy()
    }
}
