/*
 * Wires the home screen to navigation and to both view models. A connect tap from the disconnected
 * state first calls VpnService.prepare. If the system returns a consent intent, it is launched and
 * toggleVpn runs only after RESULT_OK; otherwise toggleVpn runs at once. Logout and a deleted
 * account both clear the login and replace the back stack with the login route.
 */
package com.torlato.app.ui.navigation

import android.app.Activity
import android.net.VpnService
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController
import com.torlato.app.ui.screen.HomeScreen
import com.torlato.app.viewmodel.AuthViewModel
import com.torlato.app.viewmodel.VpnState
import com.torlato.app.viewmodel.VpnViewModel

@Composable
fun HomeScreenContent(vpnViewModel: VpnViewModel, navController: NavController, authViewModel: AuthViewModel) {
    val context = LocalContext.current
    val uiState by vpnViewModel.uiState.collectAsState()
    // 首次连接前需要用户授权 VPN
    val vpnConsent = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) vpnViewModel.toggleVpn()
    }
    val toLogin = {
        navController.navigate(Routes.LOGIN) { popUpTo(Routes.HOME) { inclusive = true } }
    }

    // Keyed on the flag. Clearing the flag first restarts the effect with false, where it does
    // nothing, so navigation happens only once.
    LaunchedEffect(uiState.accountDeleted) {
        if (uiState.accountDeleted) {
            vpnViewModel.clearAccountDeleted()
            authViewModel.logout()
            toLogin()
        }
    }

    HomeScreen(
        viewModel = vpnViewModel,
        onConnectClick = {
            val consent = if (uiState.vpnState == VpnState.DISCONNECTED) VpnService.prepare(context) else null
            if (consent != null) vpnConsent.launch(consent) else vpnViewModel.toggleVpn()
        },
        onOpenNodes = { navController.navigate(Routes.NODES) },
        onOpenMessages = { navController.navigate(Routes.MESSAGES) },
        onLogout = {
            authViewModel.logout()
            toLogin()
        }
    )
}
