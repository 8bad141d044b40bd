/*
 * Fetches this device's dispatch alias from the server and registers it with JPush. It also offers
 * requests that delete the alias or clear tags. setTags first resumes a stopped push service and
 * then issues an HTTP GET. On success it stores the first alias in preferences and in Global, then
 * sends a set-alias request through TagAliasOperatorHelper. The class is a lazily built singleton.
 */
package com.velvefen.manager.utils.jpush

import cn.jpush.android.api.JPushInterface

import com.alibaba.fastjson.JSON
import com.velvefen.manager.MyApplication
import com.velvefen.manager.utils.AliLogSaveUtil
import com.velvefen.manager.utils.CommonUtils
import com.velvefen.manager.utils.Global
import com.velvefen.manager.utils.SharedPreferenceUtil
import com.velvefen.manager.utils.http.UrlConstants
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback

import okhttp3.Call

/**
 * @describe：推送工具类
 */
class PushHelper private constructor() {
    fun setTags() {

        // Push is resumed before the request, so the service is running when the alias request is
        // sent.
        if (JPushInterface.isPushStopped(MyApplication.instance)) {
            JPushInterface.resumePush(MyApplication.instance)
        }

        OkHttpUtils.get()
            .url(UrlConstants.GET_DISPATCH_ALIAS)
            .headers(CommonUtils.getHeader())
            .build()
            .execute(object : StringCallback() {
                // Network failures are dropped silently: no alias is stored and nothing is
                // retried.
                override fun onError(call: Call, e: Exception, id: Int) {

                }

                override fun onResponse(response: String, id: Int) {
                    // The raw response is logged before parsing, so a malformed body still leaves
                    // a record.
                    AliLogSaveUtil.saveLog("getDispatchAlias\t$response")
                    try {
                        val jsonObject = JSON.parseObject(response)
                        val code = jsonObject.getInteger("code")
                        // Only code 200 proceeds. A missing code or any other value leaves the
                        // stored alias untouched.
                        if (code != null && code == 200) {
                            // data must be a JSON array of strings, and only its first element is
                            // used: for example, ["a","b"] stores a. A missing or empty array
                            // makes alias[0] throw, and the catch below swallows that, so nothing
                            // is stored.
                            val alias = JSON.parseArray(
                                jsonObject.getString("data"),
                                String::class.java
                            )
                            // Preferences and Global are updated before the JPush request is made,
                            // so they hold the new alias even if that request does not succeed.
                            SharedPreferenceUtil.putString("alias",alias[0])
                            Global.alias=alias[0]
                            val tagAliasBean = TagAliasOperatorHelper.TagAliasBean()
                            tagAliasBean.action = TagAliasOperatorHelper.ACTION_SET//不同的action决定是 add/delete alias/tag
                            tagAliasBean.setAlias(alias[0])
                            tagAliasBean.isAliasAction = true
                            // This is the same set-alias request as JpushUtils.setAlias, but it
                            // uses the freshly fetched alias and passes 100.
                            TagAliasOperatorHelper.getInstance()
                                ?.handleAction(MyApplication.instance, 100, tagAliasBean)

                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }

            })
    }

    /**
     * delete alias
     */
    fun deleteAlias() {
        val tagAliasBean = TagAliasOperatorHelper.TagAliasBean()
        tagAliasBean.action = TagAliasOperatorHelper.ACTION_DELETE//不同的action决定是 add/delete alias/tag
        tagAliasBean.isAliasAction = true
        TagAliasOperatorHelper.getInstance()
            ?.handleAction(MyApplication.instance, 100, tagAliasBean)
    }

    /**
     * 清空tag
     */
    fun cleanTag() {
        // Clearing tags passes 101 where the alias requests pass 100, and it marks the request as
        // a tag action rather than an alias action.
        val tagAliasBean = TagAliasOperatorHelper.TagAliasBean()
        tagAliasBean.action = TagAliasOperatorHelper.ACTION_CLEAN//不同的action决定是 add/delete alias/tag
        tagAliasBean.isAliasAction = false
        TagAliasOperatorHelper.getInstance()
            ?.handleAction(MyApplication.instance, 101, tagAliasBean)
    }



    companion object {
        @Volatile
        private var instance: PushHelper? = null

        /**
         * Double-checked locking on the volatile field builds the single instance. Callers still
         * see a nullable type, though this method never returns null.
         */
        fun getInstance(): PushHelper? {
            if (instance == null) {
                synchronized(PushHelper::class.java) {
                    if (instance == null) {
                        instance = PushHelper()
                    }
                }
            }
            return instance
        }
    }
}
