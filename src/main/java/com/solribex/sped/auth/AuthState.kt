/*
 * Closed set of authentication phases; only SignedIn and Error carry data.
 */
package com.solribex.sped.auth

sealed interface AuthState {
    data object Restoring : AuthState
    data object SignedOut : AuthState
    data object SigningIn : AuthState
    data class SignedIn(val fresh: Boolean) : AuthState
    data class Error(val message: String) : AuthState
}
