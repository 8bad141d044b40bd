package com.velvefen.manager.utils.jpush

import cn.jpush.android.service.JCommonService

/**
 * The service JPush's core runs its work in, declared by the app as the SDK asks.
 */
class PushCoreService : JCommonService()
