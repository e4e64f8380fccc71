/*
 * Lifecycle phases of the VPN connection, including the two transitional ones.
 */
package com.torlato.app.viewmodel

enum class VpnState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    DISCONNECTING
}
