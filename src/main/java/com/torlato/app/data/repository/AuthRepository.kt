/*
 * Wraps login and register. Both go through authenticate, which runs the call on IO and stores the
 * token only when the status is 2xx and the body carries a token. Any other outcome becomes a
 * failed Result carrying a message. Being logged in means only that a token is stored.
 */
package com.torlato.app.data.repository

import com.google.gson.Gson
import com.torlato.app.data.api.ApiService
import com.torlato.app.data.local.TokenManager
import com.torlato.app.data.model.ApiResponse
import com.torlato.app.data.model.TokenData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * 登录/注册：成功时保存令牌；失败信息为服务器的 message，或网络错误。
 */
class AuthRepository(private val api: ApiService, private val tokenManager: TokenManager) {

    suspend fun login(username: String, password: String): Result<Unit> =
        authenticate { api.login(mapOf("username" to username, "password" to password)) }

    suspend fun register(username: String, password: String): Result<Unit> =
        authenticate { api.register(mapOf("username" to username, "password" to password)) }

    fun isLoggedIn(): Boolean = tokenManager.getToken() != null

    fun logout() = tokenManager.clear()

    private suspend fun authenticate(call: suspend () -> Response<ApiResponse<TokenData>>): Result<Unit> {
        // A thrown exception, such as no connection or a timeout, returns at once; the response is
        // not inspected.
        val response = try {
            withContext(Dispatchers.IO) { call() }
        } catch (e: Exception) {
            return Result.failure(Exception("网络错误: ${e.message}"))
        }
        val token = response.body()?.data?.token
        // A 2xx reply with null data or a null token still counts as a failure.
        if (response.isSuccessful && token != null) {
            tokenManager.saveToken(token)
            return Result.success(Unit)
        }
        // A null message lets the view model fall back to its own text.
        val message = runCatching {
            // The error body is parsed as an ApiResponse for its message. A missing or malformed
            // body makes runCatching yield null; the success body's message is tried next, and the
            // message can end up null.
            Gson().fromJson(response.errorBody()?.string(), ApiResponse::class.java)?.message
        }.getOrNull() ?: response.body()?.message
        return Result.failure(Exception(message))
    }
}
