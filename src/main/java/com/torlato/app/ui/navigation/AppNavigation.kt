/*
 * Builds the app's root navigation graph, starting on home or login depending on the auth view
 * model's logged-in flag. All five routes share one AuthViewModel and one VpnViewModel. Alongside
 * the graph, it creates an updater once and starts an update check on first composition. It shows
 * a dialog when a newer version is reported and releases the updater when this composable leaves.
 * Login and register both watch the auth success flag and then move to home.
 */
package com.torlato.app.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.torlato.app.BuildConfig
import com.torlato.app.TorlaToApp
import com.torlato.app.ui.component.UpdateDialog
import com.torlato.app.ui.screen.LoginScreen
import com.torlato.app.ui.screen.RegisterScreen
import com.torlato.app.update.AppUpdater
import com.torlato.app.viewmodel.AuthViewModel
import com.torlato.app.viewmodel.VpnViewModel

@Composable
fun AppNavigation() {
    val navController = rememberNavController()
    // Obtained outside the NavHost, so every route below receives these same instances rather than
    // per-destination ones.
    val authViewModel: AuthViewModel = viewModel()
    val vpnViewModel: VpnViewModel = viewModel()

    // A user already logged in starts on home and never gets a login entry on the back stack.
    val startDestination = if (authViewModel.isLoggedIn) "home" else "login"

    // 自动更新检查
    val updater = remember { AppUpdater(TorlaToApp.instance) }
    val updateState by updater.state.collectAsState()
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so the check runs once when this composable enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        updater.checkUpdate()
    }

    DisposableEffect(Unit) {
        // Pairs with the remembered updater so its resources are released when navigation leaves
        // composition.
        onDispose { updater.destroy() }
    }

    // 显示更新弹窗
    updateState.updateInfo?.let { updateInfo ->
        if (updateInfo.needUpdate && updateInfo.versionCode > BuildConfig.VERSION_CODE) {
            // Shown only when the update is flagged as needed and its versionCode is strictly
            // higher than the installed build, e.g. 12 against 11; equal codes show nothing.
            UpdateDialog(
                state = updateState,
                onDownload = { updater.startDownload() },
                onDismiss = { updater.dismiss() }
            )
        }
    }

    NavHost(navController = navController, startDestination = startDestination) {
        composable("login") {
            val uiState by authViewModel.uiState.collectAsState()
            // Re-runs whenever isSuccess changes. Removing login inclusively means back from home
            // leaves the app instead of returning to the login form.
            LaunchedEffect(uiState.isSuccess) {
                if (uiState.isSuccess) {
                    navController.navigate("home") {
                        popUpTo("login") { inclusive = true }
                    }
                }
            }
            LoginScreen(
                isLoading = uiState.isLoading,
                error = uiState.error,
                onLogin = { username, password ->
                    authViewModel.login(username, password)
                },
                onNavigateToRegister = {
                    navController.navigate("register")
                },
                onClearError = { authViewModel.clearError() }
            )
        }
        composable("register") {
            val uiState by authViewModel.uiState.collectAsState()
            LaunchedEffect(uiState.isSuccess) {
                if (uiState.isSuccess) {
                    navController.navigate("home") {
                        // Register sits above login, so popping up to login inclusively clears
                        // both entries before home.
                        popUpTo("login") { inclusive = true }
                    }
                }
            }
            // Going back to login pops register, revealing the login entry beneath it.
            RegisterScreen(
                isLoading = uiState.isLoading,
                error = uiState.error,
                onRegister = { username, password, confirmPassword ->
                    authViewModel.register(username, password, confirmPassword)
                },
                onNavigateToLogin = {
                    navController.popBackStack()
                },
                onClearError = { authViewModel.clearError() }
            )
        }
        composable("home") {
            HomeScreenContent(vpnViewModel, navController, authViewModel)
        }
        composable("nodes") {
            NodesScreenContent(vpnViewModel, navController)
        }
        composable("messages") {
            MessagesScreenContent(vpnViewModel, navController)
        }
    }
}
