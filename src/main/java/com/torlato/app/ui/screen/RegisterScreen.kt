package com.torlato.app.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torlato.app.R
import com.torlato.app.ui.theme.dangerRed
import com.torlato.app.ui.theme.deepBackground
import com.torlato.app.ui.theme.neon
import com.torlato.app.ui.theme.textPrimary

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

    Column(
        modifier = Modifier.fillMaxSize().background(deepBackground).padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(stringResource(R.string.register), color = neon, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        AuthField(username, stringResource(R.string.username), onEdit = onClearError)
        AuthField(password, stringResource(R.string.password), isPassword = true, onEdit = onClearError)
        AuthField(confirmPassword, stringResource(R.string.confirm_password), isPassword = true, onEdit = onClearError)
        if (error != null) {
            Text(error, color = dangerRed, fontSize = 14.sp)
        }
        Button(
            onClick = { onRegister(username.value, password.value, confirmPassword.value) },
            enabled = !isLoading,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = neon, contentColor = deepBackground)
        ) {
            RegisterButtonContent(isLoading)
        }
        TextButton(onClick = onNavigateToLogin) {
            Text("已有账号？${stringResource(R.string.login)}", color = textPrimary)
        }
    }
}
