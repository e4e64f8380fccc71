/*
 * Builds and caches the ApiService used across the app. The synchronized getInstance returns the
 * cached service while the same TokenManager is passed. Otherwise it builds an OkHttp client whose
 * interceptor adds the bearer token, creates a Gson-backed Retrofit service on the resolved base
 * URL, and stores both the service and its owner.
 */
package com.torlato.app.data.api

import com.torlato.app.BuildConfig
import com.torlato.app.data.local.TokenManager
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 单例 Retrofit 客户端。服务器地址为 BuildConfig.API_BASE_URL，系统属性 torlato.api.url 可覆盖它。
 */
object ApiClient {
    private var instance: ApiService? = null
    private var owner: TokenManager? = null

    /** One instance for the app's TokenManager; a new TokenManager (a new app process) gets its own. */
    @Synchronized
    fun getInstance(tokenManager: TokenManager): ApiService {
        instance?.takeIf { owner === tokenManager }?.let { return it }
        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val token = tokenManager.getToken()
                val request = chain.request().newBuilder()
                // The token is read on every request, so a login or logout takes effect without
                // rebuilding the client; with no token the request goes out without the header.
                if (token != null) request.header("Authorization", "Bearer $token")
                chain.proceed(request.build())
            }
            .build()
        val baseUrl = System.getProperty("torlato.api.url") ?: BuildConfig.API_BASE_URL
        return Retrofit.Builder()
            .baseUrl(baseUrl.trimEnd('/') + "/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
            .also { instance = it; owner = tokenManager }
    }
}
