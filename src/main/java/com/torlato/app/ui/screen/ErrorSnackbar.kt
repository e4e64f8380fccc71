package com.torlato.app.ui.screen

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

// 以 Snackbar 显示视图模型的错误，显示结束后清除
@Composable
internal fun ErrorSnackbar(error: String?, hostState: SnackbarHostState, onClearError: () -> Unit) {
    LaunchedEffect(error) {
        if (error != null) {
            hostState.showSnackbar(error)
            onClearError()
        }
    }
}
