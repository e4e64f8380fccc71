/*
 * Sends a periodic device report to the backend from a coroutine in a scope the caller supplies.
 * startReporting cancels any earlier loop before launching, so a second start replaces the first.
 * Each pass builds the report map, posts it on the IO dispatcher, ignores any failure and then
 * sleeps. stopReporting cancels the job and forgets it.
 */
package com.torlato.app.data

import android.app.Application
import android.os.Build
import android.provider.Settings
import com.torlato.app.BuildConfig
import com.torlato.app.data.api.ApiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 设备状态上报：启动时立即上报一次，之后每隔 INTERVAL_MS 上报，直到 scope 结束或 stopReporting。
 */
object DeviceReporter {
    private const val INTERVAL_MS = 5 * 60 * 1000L
    private var job: Job? = null

    fun startReporting(app: Application, scope: CoroutineScope, api: ApiService, nodeName: () -> String?) {
        stopReporting()
        job = scope.launch {
            while (isActive) {
                // Rebuilt on every pass, so a node change seen through nodeName shows up in the
                // next report; node_name may be null.
                val report = mapOf(
                    "device_id" to Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID),
                    "device_model" to "${Build.MANUFACTURER} ${Build.MODEL}",
                    "android_version" to Build.VERSION.RELEASE,
                    "app_version" to BuildConfig.VERSION_NAME,
                    "node_name" to nodeName()
                )
                try {
                    withContext(Dispatchers.IO) { api.reportDevice(report) }
                } catch (_: Exception) {
                    // 上报失败直接丢弃
                }
                // INTERVAL_MS is 5 × 60 × 1000 = 300000 ms, so reports go out every five minutes
                // plus the time of the post. A cancellation during the post is swallowed by the
                // catch above, but delay then throws again, so the loop still ends.
                delay(INTERVAL_MS)
            }
        }
    }

    fun stopReporting() {
        job?.cancel()
        job = null
    }
}
