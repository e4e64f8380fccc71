/*
 * Fetches nodes and user info, each through fetch. fetch runs the call on IO and unwraps data from
 * the envelope inside runCatching, so any exception becomes a failed Result.
 */
package com.torlato.app.data.repository

import com.torlato.app.data.api.ApiService
import com.torlato.app.data.model.ApiResponse
import com.torlato.app.data.model.NodeInfo
import com.torlato.app.data.model.UserInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response

class VpnRepository(private val api: ApiService) {

    suspend fun getNodes(): Result<List<NodeInfo>> = fetch { api.getNodes() }.map { it.nodes }

    suspend fun getUserInfo(): Result<UserInfo> = fetch { api.getUserInfo() }

    private suspend fun <T> fetch(call: suspend () -> Response<ApiResponse<T>>): Result<T> = runCatching {
        val response = withContext(Dispatchers.IO) { call() }
        // Missing data fails even on 2xx. The message falls back from the server's text to the
        // status, e.g. a 500 with no parsed body gives "请求失败 (500)".
        response.body()?.data ?: throw Exception(response.body()?.message ?: "请求失败 (${response.code()})")
    }
}
