package com.torlato.app.data.model

/**
 * 接口统一响应：code 为 2xx 表示成功，data 为业务数据（失败时为 null）
 */
data class ApiResponse<T>(
    val code: Int,
    val message: String? = null,
    val data: T
)

/** 登录/注册返回的令牌 */
data class TokenData(val token: String)
