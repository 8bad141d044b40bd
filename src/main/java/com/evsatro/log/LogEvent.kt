/*
 * Each property is a LitePal column of one stored row. AliLogProducer sends all of them as key and
 * value pairs and calls save only on rows not yet stored.
 */
package com.evsatro.log

import org.litepal.crud.LitePalSupport

/**
 * One recorded event, kept on the phone (LitePal) until it is sent again from the settings screen.
 */
class LogEvent : LitePalSupport() {
    var event: String? = null
    var eventData: String? = null
    var time: String? = null
    var timestamp: Long = 0
    var platform: String? = null
    var version: String? = null
    var build: String? = null
    var os: String? = null
    var phone: String? = null
    var bundleId: String? = null
    var user: String? = null
}
