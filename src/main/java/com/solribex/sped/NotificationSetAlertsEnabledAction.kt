/*
 * Forwards each Boolean it receives unchanged to the alerts setter on the notification settings
 * view model.
 */
package com.solribex.sped

import com.solribex.sped.settings.NotificationSettingsViewModel

internal class NotificationSetAlertsEnabledAction(
    private val viewModel: NotificationSettingsViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setAlertsEnabled(enabled)
    }
}
