package com.torlato.app.data.model

import com.google.gson.annotations.SerializedName

/** 公告 */
data class Announcement(
    val id: Long,
    val title: String,
    val content: String,
    @SerializedName("created_at") val createdAt: String
)

/** 公告列表（data.announcements） */
data class AnnouncementList(val announcements: List<Announcement>)
