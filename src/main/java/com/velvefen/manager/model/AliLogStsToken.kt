package com.velvefen.manager.model

/**
 * 阿里云日志 STS 临时凭证
 */
data class AliLogStsToken(val accessKeyId: String, val accessKeySecret: String, val securityToken: String)
