/*
 * Process-wide state, empty after each process start, plus one shared Gson.
 */
package com.velvefen.manager.utils

import com.google.gson.Gson

/**
 * @describe：全局变量
 */
object Global {
    var alias: String = ""
    var token: String = ""
    var userTel: String = ""
    val gson = Gson()
}
