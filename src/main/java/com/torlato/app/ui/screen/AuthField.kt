package com.torlato.app.ui.screen

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import com.torlato.app.ui.theme.neon
import com.torlato.app.ui.theme.surfaceVariant
import com.torlato.app.ui.theme.textPrimary
import com.torlato.app.ui.theme.textTertiary

// 登录/注册输入框；isPassword 时带显示/隐藏切换。输入时清除错误提示
@Composable
internal fun AuthField(value: MutableState<String>, label: String, isPassword: Boolean = false, onEdit: () -> Unit) {
    val passwordVisible = remember { mutableStateOf(false) }
    OutlinedTextField(
        value = value.value,
        onValueChange = { value.value = it; onEdit() },
        label = { Text(label, color = textTertiary) },
        singleLine = true,
        visualTransformation = if (isPassword && !passwordVisible.value) PasswordVisualTransformation() else VisualTransformation.None,
        trailingIcon = if (isPassword) { { PasswordVisibilityToggle(passwordVisible) } } else null,
        modifier = Modifier.fillMaxWidth(),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = textPrimary,
            unfocusedTextColor = textPrimary,
            focusedBorderColor = neon,
            unfocusedBorderColor = surfaceVariant,
            cursorColor = neon,
        ),
    )
}
