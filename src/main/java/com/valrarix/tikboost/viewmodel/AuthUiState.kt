/*
 * Immutable loading flag and optional error text for authentication screens.
 */
package com.valrarix.tikboost.viewmodel

data class AuthUiState(
    val isLoading: Boolean = false,
    val error: String? = null
)
