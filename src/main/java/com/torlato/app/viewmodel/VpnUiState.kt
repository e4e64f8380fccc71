/*
 * Single snapshot of the VPN screen: connection phase, nodes, user data, traffic counters and
 * messaging flags, with derived views computed from these fields on each read.
 */
package com.torlato.app.viewmodel

import com.torlato.app.data.model.Announcement
import com.torlato.app.data.model.Message
import com.torlato.app.data.model.NodeInfo
import com.torlato.app.data.model.UserInfo

/**
 * Derived properties are getters, so a copy with new nodes or vpnState updates them without extra
 * fields.
 */
data class VpnUiState(
    val vpnState: VpnState = VpnState.DISCONNECTED,
    val selectedNode: NodeInfo? = null,
    val nodes: List<NodeInfo> = emptyList(),
    val userInfo: UserInfo? = null,
    val txBytes: Long = 0,
    val rxBytes: Long = 0,
    val connectedSeconds: Long = 0,
    val isLoadingNodes: Boolean = false,
    val errorMsg: String? = null,
    val accountDeleted: Boolean = false,
    val announcements: List<Announcement> = emptyList(),
    val messages: List<Message> = emptyList(),
    val isMessageSending: Boolean = false,
    val messageSent: Boolean = false,
    val isMeasuringLatency: Boolean = false
) {
    /** Name → measured latency (-1 unreachable), as measureAllLatencies and measureLatency write it */
    val nodeLatencies: Map<String, Int> get() = nodes.associate { it.name to it.latency }

    /** The node in use while the VPN isn't disconnected */
    val currentNode: String? get() = if (vpnState != VpnState.DISCONNECTED) selectedNode?.name else null

    /**
     * Unlike currentNode, only CONNECTED counts, so CONNECTING and DISCONNECTING give false.
     */
    val isVpnConnected: Boolean get() = vpnState == VpnState.CONNECTED
}
