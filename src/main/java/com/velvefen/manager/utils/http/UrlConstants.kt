/*
 * Builds request URLs by appending endpoint paths to a base URL, which is read from string
 * resources the first time the object is accessed.
 */
package com.velvefen.manager.utils.http

import com.velvefen.manager.MyApplication
import com.velvefen.manager.R

/**
 * @describe：请求地址常量
 */
object UrlConstants {


    private val BASE_URL = MyApplication.instance.getString(R.string.base_url)

    /**
     * 获取部门固定别名
     */
    val GET_DISPATCH_ALIAS = "$BASE_URL/Dispatch/team/getDispatchAlias"

    /**
     * 上传日志
     */
    val GET_ALI_LOG_STS_TOKEN = "$BASE_URL/api/common/getAppLogToken"

}
