package com.torlato.app.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torlato.app.data.model.NodeInfo
import com.torlato.app.ui.theme.cardBackground
import com.torlato.app.ui.theme.connectedGreen
import com.torlato.app.ui.theme.connectingBlue
import com.torlato.app.ui.theme.neon
import com.torlato.app.ui.theme.neonPurple
import com.torlato.app.ui.theme.textPrimary
import com.torlato.app.ui.theme.textSecondary
import com.torlato.app.ui.theme.textTertiary

@Composable
fun NodeCard(
    node: NodeInfo,
    isSelected: Boolean,
    latency: Int?,
    currentNode: String?,
    isConnected: Boolean,
    onConnect: () -> Unit,
    onSwitch: () -> Unit,
    onMeasureLatency: () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = cardBackground)
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(node.displayName, color = if (node.isOnline) textPrimary else textTertiary,
                     fontSize = 15.sp, fontWeight = FontWeight.Medium)
                if (node.countryLine.isNotEmpty()) {
                    Text(node.countryLine, color = textTertiary, fontSize = 12.sp)
                }
                Text(node.copy(latency = latency ?: -1).latencyText, color = textSecondary, fontSize = 12.sp)
            }
            if (node.isOnline) {
                IconButton(onClick = onMeasureLatency) {
                    Icon(Icons.Default.Speed, contentDescription = "测速", tint = neon, modifier = Modifier.size(18.dp))
                }
            }
            // The node in use gets the mark; with another node in use, switching; otherwise connecting.
            when {
                isSelected -> Text(if (isConnected) "✓ 已连接" else "✓ 连接中", fontSize = 13.sp,
                                   color = if (isConnected) connectedGreen else connectingBlue)
                currentNode != null -> TextButton(onClick = onSwitch) { Text("切换", color = neonPurple) }
                else -> TextButton(onClick = onConnect, enabled = node.isOnline) {
                    Text("连接", color = if (node.isOnline) neon else textTertiary)
                }
            }
        }
    }
}

@Composable
fun OnlineHeader(onlineCount: Int) {
    Text("在线节点 ($onlineCount)", color = connectedGreen, fontSize = 13.sp, modifier = Modifier.padding(vertical = 4.dp))
}

@Composable
fun OfflineHeader(offlineCount: Int) {
    Text("离线节点 ($offlineCount)", color = textTertiary, fontSize = 13.sp, modifier = Modifier.padding(vertical = 4.dp))
}
