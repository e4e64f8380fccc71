/*
 * Shows a back-arrow icon button that forwards each tap to the caller's onBack. The arrow is
 * auto-mirrored, so it flips in right-to-left layouts, and its content description labels it for
 * screen readers.
 */
package com.torlato.app.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

import com.torlato.app.ui.theme.textPrimary

@Composable
internal fun MessageScreenBackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
            tint = textPrimary,
        )
    }
}
