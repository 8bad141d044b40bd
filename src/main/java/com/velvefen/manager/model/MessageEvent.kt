package com.velvefen.manager.model

/**
 * Posted on EventBus: action names what happened, b whether it went well, s0 its detail.
 */
class MessageEvent(val action: String, val b: Boolean = false, val s0: String = "")
