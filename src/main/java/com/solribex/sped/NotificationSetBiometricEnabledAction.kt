/*
 * Forwards each Boolean unchanged to the biometric setter on the notification settings view model,
 * with no checks of its own.
 */
package com.solribex.sped

import com.solribex.sped.settings.NotificationSettingsViewModel

internal class NotificationSetBiometricEnabledAction(
    private val viewModel: NotificationSettingsViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setBiometricEnabled(enabled)
    }
}
