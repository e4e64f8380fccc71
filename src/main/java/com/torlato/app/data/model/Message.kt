package com.torlato.app.data.model

import com.google.gson.annotations.SerializedName

/** 用户留言 */
data class Message(
    val id: Long,
    val content: String,
    @SerializedName("created_at") val createdAt: String
)
