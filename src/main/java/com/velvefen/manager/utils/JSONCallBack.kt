/*
 * Reads the whole body as text once and parses it with fastjson; subclasses only handle the parsed
 * object or the error.
 */
package com.velvefen.manager.utils

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.zhy.http.okhttp.callback.Callback
import okhttp3.Response

/**
 * A callback whose answer is parsed as a JSON object.
 */
abstract class JSONCallBack : Callback<JSONObject>() {
    override fun parseNetworkResponse(response: Response, id: Int): JSONObject? =
        JSON.parseObject(response.body()?.string())
}
