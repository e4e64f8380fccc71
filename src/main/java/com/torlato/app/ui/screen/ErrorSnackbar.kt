/*
 * Shows each view-model error once as a snackbar and clears it afterwards, unless a different
 * error has arrived in the meantime.
 */
package com.torlato.app.ui.screen

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState

// 以 Snackbar 显示视图模型的错误，显示结束或离开页面后清除（换成新错误时不清除）
@Composable
internal fun ErrorSnackbar(error: String?, hostState: SnackbarHostState, onClearError: () -> Unit) {
    // rememberUpdatedState lets the finally block compare against the newest error, not the one
    // captured when the effect started.
    val current by rememberUpdatedState(error)
    LaunchedEffect(error) {
        if (error != null) {
            try {
                hostState.showSnackbar(error)
            } finally {
                // finally also runs on cancellation, e.g. leaving the screen or a key change; on a
                // new error current differs, so the new error is kept.
                if (current == error) onClearError()
            }
        }
    }
}
