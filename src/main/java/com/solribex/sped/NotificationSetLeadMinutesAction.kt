/*
 * Passes minutes straight to the view model's lead setter; no range check happens here.
 */
package com.solribex.sped

import com.solribex.sped.settings.NotificationSettingsViewModel

internal class NotificationSetLeadMinutesAction(
    private val viewModel: NotificationSettingsViewModel,
) : (Int) -> Unit {
    override fun invoke(minutes: Int) {
        viewModel.setLeadMinutes(minutes)
    }
}
