/*
 * Draws a circular power button whose border, shadow, icon and label follow the VPN state passed
 * in by the caller. Exhaustive when expressions map the state to target colors and text. Border
 * and icon colors animate over 500 ms, while one infinite transition drives two pulsing rings that
 * appear only when connected. Taps go straight to onClick, but they are disabled while connecting
 * or disconnecting, when a spinner replaces the icon.
 */
package com.torlato.app.ui.component

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.EaseInOutCubic
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torlato.app.ui.theme.cardBackground
import com.torlato.app.ui.theme.connectedGradientEnd
import com.torlato.app.ui.theme.connectedGradientStart
import com.torlato.app.ui.theme.connectedGreen
import com.torlato.app.ui.theme.connectingBlue
import com.torlato.app.ui.theme.disconnectedGray
import com.torlato.app.ui.theme.elevatedBackground
import com.torlato.app.ui.theme.neon
import com.torlato.app.ui.theme.textSecondary
import com.torlato.app.ui.theme.textTertiary
import com.torlato.app.viewmodel.VpnState

@Composable
fun ConnectButton(
    vpnState: VpnState,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // These flags only pick which branches render and whether clicks are enabled; colors and text
    // come from the when expressions below.
    val isConnected = vpnState == VpnState.CONNECTED
    val isConnecting = vpnState == VpnState.CONNECTING
    val isDisconnecting = vpnState == VpnState.DISCONNECTING

    // The transition runs whatever the state, but its values are read only inside the connected
    // branch. Both floats share one 1200 ms reversing tween, so they stay in phase: as the ring
    // grows from 1 to 1.15 scale, its alpha falls from 0.6 to 0.1.
    val pulseAnim = rememberInfiniteTransition(label = "pulse")
    val pulseScale by pulseAnim.animateFloat(
        initialValue = 1f,
        targetValue = 1.15f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = EaseInOutCubic),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulseScale"
    )
    val pulseAlpha by pulseAnim.animateFloat(
        initialValue = 0.6f,
        targetValue = 0.1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = EaseInOutCubic),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulseAlpha"
    )

    // Each when here has no else branch, so adding a VpnState value stops compilation until every
    // mapping handles it.
    val borderTargetColor = when (vpnState) {
        VpnState.CONNECTED -> connectedGreen
        VpnState.CONNECTING, VpnState.DISCONNECTING -> connectingBlue
        VpnState.DISCONNECTED -> disconnectedGray
    }
    // A state change animates from the current color toward the new target over 500 ms; the shadow
    // and the label follow this same value.
    val borderColor by animateColorAsState(
        targetValue = borderTargetColor,
        animationSpec = tween(500),
        label = "borderColor"
    )

    // This matches the border mapping except when disconnected, where the icon and label use
    // textSecondary instead of gray.
    val iconTargetColor = when (vpnState) {
        VpnState.CONNECTED -> connectedGreen
        VpnState.CONNECTING, VpnState.DISCONNECTING -> connectingBlue
        VpnState.DISCONNECTED -> textSecondary
    }
    val iconColor by animateColorAsState(
        targetValue = iconTargetColor,
        animationSpec = tween(500),
        label = "iconColor"
    )

    // The gradient and the elevation below are not animated, so they switch at once while the
    // border color is still fading.
    val gradientColors = when (vpnState) {
        VpnState.CONNECTED -> listOf(connectedGradientStart, connectedGradientEnd)
        VpnState.CONNECTING, VpnState.DISCONNECTING -> listOf(connectingBlue, neon)
        VpnState.DISCONNECTED -> listOf(disconnectedGray, textTertiary)
    }

    val elevation = if (isConnected) 16.dp else 4.dp
    val statusText = when (vpnState) {
        VpnState.CONNECTED -> "已连接"
        VpnState.CONNECTING -> "连接中..."
        VpnState.DISCONNECTING -> "断开中..."
        VpnState.DISCONNECTED -> "点击连接"
    }

    Box(
        modifier = modifier.size(200.dp),
        contentAlignment = Alignment.Center
    ) {
        // Scale affects only drawing, not layout, so at peak the 180 dp ring draws about 207 dp
        // wide, past the 200 dp box. The inner ring peaks near 160 × 0.95 × 1.15 ≈ 175 dp, with
        // alpha from 0.42 down to 0.07.
        if (isConnected) {
            Box(
                modifier = Modifier
                    .size(180.dp)
                    .scale(pulseScale)
                    .border(
                        width = 2.dp,
                        color = connectedGreen.copy(alpha = pulseAlpha),
                        shape = CircleShape
                    )
            )
            Box(
                modifier = Modifier
                    .size(160.dp)
                    .scale(pulseScale * 0.95f)
                    .border(
                        width = 1.5.dp,
                        color = connectedGreen.copy(alpha = pulseAlpha * 0.7f),
                        shape = CircleShape
                    )
            )
        }

        // Modifier order matters here. Shadow comes before clip so the shadow is not cut off. Clip
        // comes before background so the radial fill stays circular. Clickable comes last, so the
        // ripple is clipped to the circle.
        Box(
            modifier = Modifier.size(140.dp)
                .shadow(
                    elevation = elevation,
                    shape = CircleShape,
                    ambientColor = borderColor.copy(alpha = 0.3f),
                    spotColor = borderColor.copy(alpha = 0.3f)
                )
                .clip(CircleShape)
                .background(
                    brush = Brush.radialGradient(
                        colors = listOf(elevatedBackground, cardBackground)
                    )
                )
                .border(
                    width = 2.5.dp,
                    brush = Brush.linearGradient(gradientColors),
                    shape = CircleShape
                )
                .clickable(
                    enabled = !(isConnecting || isDisconnecting),
                    onClick = onClick
                ),
            contentAlignment = Alignment.Center
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // The 40 dp spinner is smaller than the 48 dp icon, so the label sits slightly
                // higher while a transition is in progress.
                if (!isConnecting && !isDisconnecting) {
                    Icon(
                        imageVector = Icons.Filled.PowerSettingsNew,
                        contentDescription = "Connect",
                        modifier = Modifier.size(48.dp),
                        tint = iconColor
                    )
                } else {
                    // The spinner uses the fixed connectingBlue, which is also the target color
                    // for both transition states, so it matches the border once the fade ends.
                    CircularProgressIndicator(
                        modifier = Modifier.size(40.dp),
                        color = connectingBlue,
                        strokeWidth = 3.dp
                    )
                }

                Spacer(modifier = Modifier.height(8.dp))

                // The label shares iconColor, so its color fades together with the icon.
                Text(
                    text = statusText,
                    color = iconColor,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}
