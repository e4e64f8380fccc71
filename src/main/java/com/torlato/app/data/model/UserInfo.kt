/*
 * Holds a user's traffic figures in bytes and turns them into readable text through the shared
 * formatBytes helper, where a negative maxTraffic means no limit.
 */
package com.torlato.app.data.model

import com.google.gson.annotations.SerializedName

data class UserInfo(
    val username: String,
    val uuid: String,
    val traffic: Long,
    @SerializedName("max_traffic") val maxTraffic: Long
) {
    /** 已用流量格式化 (如 "12.5 GB") */
    val trafficText: String get() = formatBytes(traffic)

    /** 流量上限格式化，负数表示无限制 */
    val maxTrafficText: String
        get() = if (maxTraffic < 0) "无限制" else formatBytes(maxTraffic)

    companion object {
        /**
         * 字节数格式化
         */
        fun formatBytes(bytes: Long): String {
            // Zero and negative counts return early because log10 needs a positive input.
            if (bytes <= 0) return "0 B"
            val units = arrayOf("B", "KB", "MB", "GB", "TB")
            // The base-1024 logarithm picks the unit: 1536 gives about 1.06, so index 1 and "1.5
            // KB".
            val digitGroups = (Math.log10(bytes.toDouble()) / Math.log10(1024.0)).toInt()
            val idx = digitGroups.coerceIn(0, units.size - 1)
            return "%.1f %s".format(bytes / Math.pow(1024.0, idx.toDouble()), units[idx])
        }
    }
}
