/*
 * Login form built on AuthForm. It owns the username and password text, passes both to onLogin on
 * submit, and clears the error on any edit. isLoading and error come from the caller, so the
 * spinner and the message follow the caller's state.
 */
package com.torlato.app.ui.screen

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torlato.app.R
import com.torlato.app.ui.theme.deepBackground

@Composable
fun LoginScreen(
    isLoading: Boolean,
    error: String?,
    onLogin: (String, String) -> Unit,
    onNavigateToRegister: () -> Unit,
    onClearError: () -> Unit
) {
    // Held with remember rather than rememberSaveable, so typed text is lost on a configuration
    // change.
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }

    AuthForm(
        title = stringResource(R.string.app_name),
        titleSize = 36.sp,
        error = error,
        isLoading = isLoading,
        onSubmit = { onLogin(username.value, password.value) },
        linkText = "没有账号？${stringResource(R.string.register)}",
        onLink = onNavigateToRegister,
        fields = {
            AuthField(username, stringResource(R.string.username), onEdit = onClearError)
            AuthField(password, stringResource(R.string.password), isPassword = true, onEdit = onClearError)
        }
    ) {
        // While loading, the button shows a 24 dp spinner in the background colour, which is also
        // the button's content colour.
        if (isLoading) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp), color = deepBackground, strokeWidth = 2.dp)
        } else {
            Text(stringResource(R.string.login), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
