/*
 * Shows the node list with the shared VpnViewModel. On entry it calls VpnService.prepare and
 * launches the system consent dialog if one is needed. The result is ignored, so after a refusal
 * the dialog appears again on the next entry.
 */
package com.torlato.app.ui.navigation

import android.net.VpnService
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController
import com.torlato.app.ui.screen.NodeListScreen
import com.torlato.app.viewmodel.VpnViewModel

@Composable
fun NodesScreenContent(vpnViewModel: VpnViewModel, navController: NavController) {
    val context = LocalContext.current
    // 列表中的连接同样需要 VPN 授权：打开列表时若尚未授权则先请求
    val vpnConsent = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {}
    // The Unit key makes this run once per entry into the screen, not on every recomposition.
    LaunchedEffect(Unit) {
        VpnService.prepare(context)?.let { vpnConsent.launch(it) }
    }
    NodeListScreen(viewModel = vpnViewModel, onBack = { navController.popBackStack() })
}
