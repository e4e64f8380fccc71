package com.torlato.app.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import com.torlato.app.ui.screen.NodeListScreen
import com.torlato.app.viewmodel.VpnViewModel

@Composable
fun NodesScreenContent(vpnViewModel: VpnViewModel, navController: NavController) {
    NodeListScreen(viewModel = vpnViewModel, onBack = { navController.popBackStack() })
}
