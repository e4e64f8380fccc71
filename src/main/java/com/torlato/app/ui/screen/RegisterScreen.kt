package com.torlato.app.ui.screen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.torlato.app.R

@Composable
fun RegisterScreen(
    isLoading: Boolean,
    error: String?,
    onRegister: (String, String, String) -> Unit,
    onNavigateToLogin: () -> Unit,
    onClearError: () -> Unit
) {
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }

    AuthForm(
        title = stringResource(R.string.register),
        titleSize = 28.sp,
        error = error,
        isLoading = isLoading,
        onSubmit = { onRegister(username.value, password.value, confirmPassword.value) },
        linkText = "已有账号？${stringResource(R.string.login)}",
        onLink = onNavigateToLogin,
        fields = {
            AuthField(username, stringResource(R.string.username), onEdit = onClearError)
            AuthField(password, stringResource(R.string.password), isPassword = true, onEdit = onClearError)
            AuthField(confirmPassword, stringResource(R.string.confirm_password), isPassword = true, onEdit = onClearError)
        }
    ) {
        RegisterButtonContent(isLoading)
    }
}
