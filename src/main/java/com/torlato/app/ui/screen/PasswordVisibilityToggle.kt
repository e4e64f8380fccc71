/*
 * Wraps PasswordVisibilityIcon in an IconButton that flips a MutableState owned by the caller, so
 * anything else that reads the same state updates too.
 */
package com.torlato.app.ui.screen

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// 点击切换密码是否可见
@Composable
internal fun PasswordVisibilityToggle(passwordVisible: MutableState<Boolean>) {
    // Writing the state triggers recomposition, which redraws the icon with the new value.
    IconButton(onClick = { passwordVisible.value = !passwordVisible.value }) {
        PasswordVisibilityIcon(passwordVisible.value)
    }
}
