/*
 * Snapshot of update-flow state whose defaults mean idle: nothing checked, downloaded or failed,
 * progress zero.
 */
package com.torlato.app.update

import com.torlato.app.data.model.UpdateInfo

data class UpdateState(
    val checking: Boolean = false,
    val updateInfo: UpdateInfo? = null,
    val downloading: Boolean = false,
    val progress: Int = 0,
    val downloadComplete: Boolean = false,
    val patchReady: Boolean = false,
    val error: String? = null
)
