/*
 * Shared building blocks for the login and register screens. AuthField is an outlined text field
 * bound to a MutableState owned by the caller. AuthForm lays out a title, the caller's fields, an
 * optional error line, a submit button and a link. The caller supplies both the fields and the
 * button content, so each screen chooses its inputs and what the button shows while loading.
 */
package com.torlato.app.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torlato.app.ui.theme.dangerRed
import com.torlato.app.ui.theme.deepBackground
import com.torlato.app.ui.theme.neon
import com.torlato.app.ui.theme.surfaceVariant
import com.torlato.app.ui.theme.textPrimary
import com.torlato.app.ui.theme.textTertiary

// 登录/注册输入框；isPassword 时带显示/隐藏切换。输入时清除错误提示
@Composable
internal fun AuthField(value: MutableState<String>, label: String, isPassword: Boolean = false, onEdit: () -> Unit) {
    // Visibility is local to each field. It starts hidden and resets when the field leaves
    // composition.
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

// 登录/注册页的共同布局：标题、输入框、错误提示、提交按钮和切换页面的链接
@Composable
internal fun AuthForm(
    title: String,
    titleSize: TextUnit,
    error: String?,
    isLoading: Boolean,
    onSubmit: () -> Unit,
    linkText: String,
    onLink: () -> Unit,
    fields: @Composable () -> Unit,
    buttonContent: @Composable RowScope.() -> Unit
) {
    // Children are centred vertically with 16 dp between them, so showing or hiding the error
    // shifts the layout evenly.
    Column(
        modifier = Modifier.fillMaxSize().background(deepBackground).padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(title, color = neon, fontSize = titleSize, fontWeight = FontWeight.Bold)
        fields()
        // The error line is composed only while error is non-null.
        if (error != null) {
            Text(error, color = dangerRed, fontSize = 14.sp)
        }
        Button(
            onClick = onSubmit,
            enabled = !isLoading,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = neon, contentColor = deepBackground),
            content = buttonContent
        )
        TextButton(onClick = onLink) {
            Text(linkText, color = textPrimary)
        }
    }
}
