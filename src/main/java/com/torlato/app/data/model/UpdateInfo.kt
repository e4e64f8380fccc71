package com.torlato.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * 版本更新信息
 */
data class UpdateInfo(
    @SerializedName("need_update") val needUpdate: Boolean,
    @SerializedName("latest_version") val latestVersion: String,
    @SerializedName("version_code") val versionCode: Int,
    @SerializedName("type") val type: String = "full",
    @SerializedName("download_url") val downloadUrl: String,
    @SerializedName("patch_url") val patchUrl: String? = null,
    @SerializedName("sha256") val sha256: String?,
    @SerializedName("changelog") val changelog: String,
    @SerializedName("force_update") val forceUpdate: Boolean,
    @SerializedName("rollout_percent") val rolloutPercent: Int = 100
)
