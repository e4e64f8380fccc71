/*
 * Draws the eye icon for a password field: the crossed-out eye while the password is shown, and
 * the open eye while it is masked.
 */
package com.torlato.app.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.torlato.app.ui.theme.textTertiary

@Composable
internal fun PasswordVisibilityIcon(passwordVisible: Boolean) {
    // The content description changes with the icon, so a screen reader announces the action a tap
    // would perform rather than the current state.
    Icon(
        if (passwordVisible) Icons.Filled.VisibilityOff
        else Icons.Filled.Visibility,
        contentDescription = if (passwordVisible) "隐藏密码" else "显示密码",
        tint = textTertiary
    )
}
