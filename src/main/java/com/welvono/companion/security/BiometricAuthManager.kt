/*
 * Checks whether a weak-class biometric can be used and shows the system prompt, delivering the
 * outcome to the caller's lambdas on the main thread.
 */
package com.welvono.companion.security

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * The system's biometric prompt (fingerprint, face), through androidx.biometric.
 */
object BiometricAuthManager {
    /**
     * BIOMETRIC_WEAK accepts both class 2 and class 3 biometrics. The availability check and the
     * prompt use this same value, so they agree.
     */
    private const val AUTHENTICATORS = BiometricManager.Authenticators.BIOMETRIC_WEAK

    fun isBiometricAvailable(activity: FragmentActivity): Boolean =
        BiometricManager.from(activity).canAuthenticate(AUTHENTICATORS) == BiometricManager.BIOMETRIC_SUCCESS

    /**
     * Shows the prompt; [onSuccess] runs once the user is recognised, [onErrorMsg] with the
     * system's message when the prompt ends without that (cancelled, locked out, no hardware).
     */
    fun promptBiometric(
        activity: FragmentActivity,
        title: String,
        subtitle: String,
        onSuccess: () -> Unit,
        onErrorMsg: (String) -> Unit
    ) {
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            // Only success and error are handled here; a rejected attempt leaves the prompt open
            // for another try.
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onSuccess()
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = onErrorMsg(errString.toString())
        }
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setAllowedAuthenticators(AUTHENTICATORS)
            .setNegativeButtonText("Cancelar")
            .build()
        // The main executor runs the callbacks on the UI thread, so the lambdas may update Compose
        // state directly.
        BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback).authenticate(promptInfo)
    }
}
