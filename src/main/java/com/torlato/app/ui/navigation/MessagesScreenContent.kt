/*
 * Binds the messages screen to the shared VpnViewModel; going back pops the navigation back stack.
 */
package com.torlato.app.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import com.torlato.app.ui.screen.MessagesScreen
import com.torlato.app.viewmodel.VpnViewModel

@Composable
fun MessagesScreenContent(vpnViewModel: VpnViewModel, navController: NavController) {
    MessagesScreen(viewModel = vpnViewModel, onBack = { navController.popBackStack() })
}
