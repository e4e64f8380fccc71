/*
 * Retrofit declaration of the backend endpoints. Every call is a suspend function returning the
 * raw Response, so callers see the HTTP status and error body as well as the ApiResponse envelope.
 * Request bodies are plain maps serialized by Gson. Paths are relative and resolve against the
 * base URL ApiClient sets.
 */
package com.torlato.app.data.api

import com.torlato.app.data.model.AnnouncementList
import com.torlato.app.data.model.ApiResponse
import com.torlato.app.data.model.Message
import com.torlato.app.data.model.NodeListData
import com.torlato.app.data.model.TokenData
import com.torlato.app.data.model.UpdateInfo
import com.torlato.app.data.model.UserInfo
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * 后端接口。除登录、注册和检查更新外，请求都带 Authorization: Bearer 令牌（ApiClient 添加）。
 */
interface ApiService {
    @POST("api/auth/login")
    suspend fun login(@Body body: Map<String, String>): Response<ApiResponse<TokenData>>

    @POST("api/auth/register")
    suspend fun register(@Body body: Map<String, String>): Response<ApiResponse<TokenData>>

    @GET("api/nodes")
    suspend fun getNodes(): Response<ApiResponse<NodeListData>>

    @GET("api/user/info")
    suspend fun getUserInfo(): Response<ApiResponse<UserInfo>>

    @DELETE("api/user")
    suspend fun deleteAccount(): Response<ApiResponse<Any>>

    @GET("api/announcements")
    suspend fun getAnnouncements(): Response<ApiResponse<AnnouncementList>>

    @GET("api/messages")
    suspend fun getMessages(): Response<ApiResponse<List<Message>>>

    @POST("api/messages")
    suspend fun sendMessage(@Body body: Map<String, String>): Response<ApiResponse<Any>>

    @POST("api/connection-log")
    suspend fun reportConnectionLog(@Body body: Map<String, @JvmSuppressWildcards Any>): Response<ApiResponse<Any>>

    @POST("api/device/report")
    suspend fun reportDevice(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<ApiResponse<Any>>

    @GET("api/app/update")
    suspend fun checkUpdate(@Query("version_code") versionCode: Int): Response<ApiResponse<UpdateInfo>>
}
