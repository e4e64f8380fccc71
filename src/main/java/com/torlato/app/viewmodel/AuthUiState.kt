/*
 * Carries the loading, error and success flags for an authentication screen.
 */
package com.torlato.app.viewmodel

data class AuthUiState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val isSuccess: Boolean = false
)
