/*
 * Main screen built from VpnViewModel's uiState. It shows the connect button, elapsed time and
 * traffic while connected, the chosen node, the user's traffic, announcements and account actions.
 * On its first composition it may clear errors and start the three loads, and errors surface
 * through ErrorSnackbar. Taps are passed out through callbacks, except account deletion, which
 * calls the view model directly.
 */
package com.torlato.app.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torlato.app.R
import com.torlato.app.data.model.UserInfo
import com.torlato.app.ui.component.ConnectButton
import com.torlato.app.ui.theme.cardBackground
import com.torlato.app.ui.theme.connectedGreen
import com.torlato.app.ui.theme.dangerRed
import com.torlato.app.ui.theme.deepBackground
import com.torlato.app.ui.theme.neon
import com.torlato.app.ui.theme.textPrimary
import com.torlato.app.ui.theme.textSecondary
import com.torlato.app.ui.theme.textTertiary
import com.torlato.app.viewmodel.VpnState
import com.torlato.app.viewmodel.VpnViewModel

@Composable
fun HomeScreen(
    viewModel: VpnViewModel,
    onConnectClick: () -> Unit,
    onOpenNodes: () -> Unit,
    onOpenMessages: () -> Unit,
    onLogout: () -> Unit
) {
    // Recomposes the screen on each new state; the loading check below reads uiState.value
    // directly to get the current value inside the effect.
    val uiState by viewModel.uiState.collectAsState()
    // Remembered so the host and any snackbar on screen survive recomposition.
    val snackbarHostState = remember { SnackbarHostState() }

    // The view model is created before login: drop the errors of its first loads and load again,
    // unless those loads are still running (a saved login), so no second load overwrites the first.
    // Only once per home screen: coming back from the node list keeps a connect's error.
    var reloaded by rememberSaveable { mutableStateOf(false) }
    // rememberSaveable keeps reloaded through configuration changes and while the screen sits in
    // the back stack, so a rotation or a return does not reload.
    LaunchedEffect(Unit) {
        if (!reloaded && !viewModel.uiState.value.isLoadingNodes) {
            // Errors are cleared before the loads start, so errors from the new loads are not
            // wiped.
            viewModel.clearError()
            viewModel.loadNodes()
            viewModel.loadUserInfo()
            viewModel.loadAnnouncements()
        }
        // Set on both branches, so the check happens at most once for this screen entry.
        reloaded = true
    }
    ErrorSnackbar(uiState.errorMsg, snackbarHostState) { viewModel.clearError() }

    Scaffold(containerColor = deepBackground, snackbarHost = { SnackbarHost(snackbarHostState) }) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.app_name), color = neon, fontSize = 22.sp,
                     fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                IconButton(onClick = onOpenMessages) {
                    Icon(Icons.Filled.Email, contentDescription = "留言", tint = textSecondary)
                }
            }

            // ConnectButton draws only from vpnState; what a tap does is decided by the
            // onConnectClick the caller passes.
            ConnectButton(vpnState = uiState.vpnState, onClick = onConnectClick)

            // Shown only while connected; formatDuration and formatBytes turn the raw seconds and
            // byte counts into text.
            if (uiState.vpnState == VpnState.CONNECTED) {
                Text(viewModel.formatDuration(uiState.connectedSeconds), color = connectedGreen, fontSize = 20.sp)
                Text(
                    "↑ ${UserInfo.formatBytes(uiState.txBytes)}   ↓ ${UserInfo.formatBytes(uiState.rxBytes)}",
                    color = textSecondary, fontSize = 13.sp
                )
            }

            // The whole card is the tap target; "--" is shown while no node is selected.
            HomeCard(stringResource(R.string.select_node), Modifier.clickable(onClick = onOpenNodes)) {
                Text(uiState.selectedNode?.displayName ?: "--", color = textPrimary, fontSize = 16.sp)
            }

            // The traffic card appears only after user info has loaded.
            uiState.userInfo?.let { info ->
                HomeCard("流量") {
                    Text("${info.trafficText} / ${info.maxTrafficText}", color = textPrimary, fontSize = 16.sp)
                }
            }

            // Announcements render in list order inside the scrolling column rather than a lazy
            // list, so all of them are composed at once.
            uiState.announcements.forEach { announcement ->
                HomeCard(announcement.title) {
                    Text(announcement.content, color = textSecondary, fontSize = 14.sp)
                    Text(announcement.createdAt, color = textTertiary, fontSize = 12.sp)
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                TextButton(onClick = onLogout) {
                    Text(stringResource(R.string.logout), color = textSecondary)
                }
                // This button only asks the view model; HomeScreenContent watches accountDeleted
                // and performs the logout and navigation.
                TextButton(onClick = { viewModel.deleteAccount() }) {
                    Text("注销账号", color = dangerRed)
                }
            }
        }
    }
}

/**
 * A card with a small title line. The caller's modifier is applied after fillMaxWidth, so a
 * clickable covers the full width.
 */
@Composable
private fun HomeCard(title: String, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().then(modifier),
        colors = CardDefaults.cardColors(containerColor = cardBackground)
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, color = textTertiary, fontSize = 12.sp)
            content()
        }
    }
}
