package com.torlato.app.viewmodel

import com.torlato.app.data.model.Announcement
import com.torlato.app.data.model.Message
import com.torlato.app.data.model.NodeInfo
import com.torlato.app.data.model.UserInfo

/**
 * Every field has a default, so VpnUiState() is the disconnected, empty starting state: no node
 * selected and traffic and time counters at zero.
 */
data class VpnUiState(
    val vpnState: VpnState = VpnState.DISCONNECTED,
    val selectedNode: NodeInfo? = null,
    val nodes: List<NodeInfo> = emptyList(),
    val userInfo: UserInfo? = null,
    val uploadBytes: Long = 0,
    val downloadBytes: Long = 0,
    val connectedSeconds: Long = 0,
    val isLoadingNodes: Boolean = false,
    val error: String? = null,
    val accountDeleted: Boolean = false,
    val announcements: List<Announcement> = emptyList(),
    val messages: List<Message> = emptyList(),
    val isSendingMessage: Boolean = false,
    val messageSent: Boolean = false
)
