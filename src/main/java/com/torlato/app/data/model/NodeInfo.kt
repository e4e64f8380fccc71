/*
 * Models one proxy node's connection settings, with Gson mapping the snake_case keys public_key
 * and short_id; computed properties derive online state, display label and latency text on every
 * read.
 */
package com.torlato.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * 节点信息
 */
data class NodeInfo(
    val name: String,
    val server: String,
    val port: Int,
    val status: String,
    val protocol: String = "vless",
    val latency: Int = -1,
    val uuid: String = "",
    @SerializedName("public_key") val publicKey: String = "",
    @SerializedName("short_id") val shortId: String = "",
    val sni: String = "www.microsoft.com",
    val country: String = "",
    val flag: String = ""
) {
    /**
     * Case-sensitive: only exactly "online" counts as online.
     */
    val isOnline: Boolean get() = status == "online"

    /** 格式化显示名称：有flag时为 "flag name"，否则为name */
    val displayName: String
        get() = if (flag.isNotEmpty()) "$flag $name" else name

    /** 国家信息，无则为空字符串 */
    val countryLine: String
        get() = if (country.isNotEmpty()) country else ""

    /** 格式化延迟显示: "45ms" 或 "--" */
    val latencyText: String
        get() = when {
            // Negative latency, like the default -1, means unmeasured.
            latency < 0 -> "--"
            // Any non-negative value shows in one form, e.g. "45ms" or "450ms".
            latency < 100 -> "${latency}ms"
            latency < 300 -> "${latency}ms"
            else -> "${latency}ms"
        }
}
