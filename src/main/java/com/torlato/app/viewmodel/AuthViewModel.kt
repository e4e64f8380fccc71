/*
 * Validates login and registration input locally, then calls AuthRepository in viewModelScope and
 * publishes each outcome through uiState. Every step replaces the whole AuthUiState, so a new
 * attempt clears earlier errors and success; only clearError copies the current state.
 */
package com.torlato.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torlato.app.TorlaToApp
import com.torlato.app.data.api.ApiClient
import com.torlato.app.data.api.ApiService
import com.torlato.app.data.local.TokenManager
import com.torlato.app.data.repository.AuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Dependencies come from TorlaToApp.instance, so the app must exist before this is built.
 */
class AuthViewModel : ViewModel() {
    /**
     * The same TokenManager feeds ApiClient and the repository, so both see one stored token.
     */
    private val tokenManager: TokenManager = TorlaToApp.instance.tokenManager
    private val api: ApiService = ApiClient.getInstance(tokenManager)
    private val repository = AuthRepository(api, tokenManager)

    private val _uiState = MutableStateFlow(AuthUiState())
    val uiState: StateFlow<AuthUiState> = _uiState.asStateFlow()

    /**
     * Read from the repository on each access; uiState observers are not notified when it changes.
     */
    val isLoggedIn: Boolean
        get() = repository.isLoggedIn()

    fun login(username: String, password: String) {
        // Whitespace-only input counts as blank, and returning here skips the loading state.
        if (username.isBlank() || password.isBlank()) {
            _uiState.value = AuthUiState(error = "请填写所有字段")
            return
        }

        viewModelScope.launch {
            _uiState.value = AuthUiState(isLoading = true)
            // A failure with a null message falls back to a fixed text.
            _uiState.value = repository.login(username, password).fold(
                onSuccess = { AuthUiState(isSuccess = true) },
                onFailure = { AuthUiState(error = it.message ?: "登录失败") }
            )
        }
    }

    fun register(username: String, password: String, confirmPassword: String) {
        if (username.isBlank() || password.isBlank()) {
            _uiState.value = AuthUiState(error = "请填写所有字段")
            return
        }
        // Checks run in order, so "abc" and "abd" report the mismatch, not the short length.
        if (password != confirmPassword) {
            _uiState.value = AuthUiState(error = "两次密码不一致")
            return
        }
        if (password.length < 6) {
            _uiState.value = AuthUiState(error = "密码至少需要6个字符")
            return
        }

        viewModelScope.launch {
            _uiState.value = AuthUiState(isLoading = true)
            _uiState.value = repository.register(username, password).fold(
                onSuccess = { AuthUiState(isSuccess = true) },
                onFailure = { AuthUiState(error = it.message ?: "注册失败") }
            )
        }
    }

    fun clearError() {
        // copy keeps isLoading and isSuccess.
        _uiState.value = _uiState.value.copy(error = null)
    }

    fun logout() {
        repository.logout()
        // Defaults clear the isSuccess left from the earlier login.
        _uiState.value = AuthUiState()
    }
}
