package com.solribex.sped.auth

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * Thin wrapper over [BiometricPrompt]. Allows BIOMETRIC_WEAK, which also admits
 * strong biometrics; the negative button lets the user fall back to a password.
 *
 * Must be called from a [FragmentActivity] (required by BiometricPrompt).
 */

private const val ALLOWED_AUTHENTICATORS =
    BiometricManager.Authenticators.BIOMETRIC_WEAK

/** True when biometric authentication is available on this device. */
fun biometricAvailable(activity: FragmentActivity): Boolean =
    BiometricManager.from(activity).canAuthenticate(ALLOWED_AUTHENTICATORS) ==
        BiometricManager.BIOMETRIC_SUCCESS

/**
 * Shows the system biometric sheet. Calls [onResult] on the main thread with
 * `true` on success, `false` on error or user cancellation.
 */
fun showBiometricPrompt(
    activity: FragmentActivity,
    title: String,
    subtitle: String,
    onResult: (Boolean) -> Unit,
) {
    // The main executor keeps the callbacks, and so onResult, on the UI thread.
    val executor = ContextCompat.getMainExecutor(activity)
    val biometricPrompt = BiometricPrompt(
        activity,
        executor,
        object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) =
                onResult(true)
            // Errors include the user pressing the negative button or dismissing the sheet; all of
            // them map to false.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) =
                onResult(false)
            // Called for each rejected attempt while the sheet stays open; reporting false here
            // would end the flow early.
            override fun onAuthenticationFailed() = Unit // individual attempt fail, not terminal
        },
    )
    val promptInfo = BiometricPrompt.PromptInfo.Builder()
        .setTitle(title)
        .setSubtitle(subtitle)
        .setAllowedAuthenticators(ALLOWED_AUTHENTICATORS)
        .setNegativeButtonText("Use password instead")
        .build()
    biometricPrompt.authenticate(promptInfo)
}
