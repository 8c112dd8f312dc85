/*
 * Renders escort alert settings from a NotificationPrefs snapshot and reports every change through
 * callbacks. It stores nothing itself, so a switch or chip only moves once the caller passes back
 * updated prefs or biometricEnabled. The alerts switch gates the lead-time chips. The biometric
 * row appears only when biometricAvailable is true.
 */
package com.solribex.sped.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.solribex.sped.data.NotificationPrefs

/**
 * Escort alert settings and, when the device supports it, the biometric lock toggle. Each switch
 * row is toggleable as a whole, so tapping its label flips it.
 */
@Composable
fun NotificationSettingsScreen(
    prefs: NotificationPrefs,
    onAlertsEnabledChange: (Boolean) -> Unit,
    onLeadMinutesChange: (Int) -> Unit,
    biometricAvailable: Boolean,
    biometricEnabled: Boolean,
    onBiometricEnabledChange: (Boolean) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
    ) {
        Text(
            "Notifications",
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.padding(bottom = 16.dp),
        )
        // toggleable on the Row handles the tap and passes the flipped value, so a tap while
        // alertsEnabled is true calls onAlertsEnabledChange(false).
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .toggleable(
                    value = prefs.alertsEnabled,
                    role = Role.Switch,
                    onValueChange = onAlertsEnabledChange,
                )
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Escort alerts")
            // onCheckedChange is null, so the Switch only shows the state. The Row's toggleable
            // handles the click, and accessibility services hear one toggle for the row instead of
            // two.
            Switch(checked = prefs.alertsEnabled, onCheckedChange = null)
        }
        Text(
            "Alert me before an escort",
            modifier = Modifier.padding(top = 16.dp, bottom = 8.dp),
        )
        // Lead-time chips are disabled while alerts are off.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // There is one chip per entry of ALERT_LEAD_MINUTES_OPTIONS. A chip is selected only
            // when alertLeadMinutes equals it exactly, so a stored value outside the options
            // leaves no chip selected.
            for (m in ALERT_LEAD_MINUTES_OPTIONS) {
                FilterChip(
                    selected = prefs.alertLeadMinutes == m,
                    onClick = { onLeadMinutesChange(m) },
                    label = { Text("$m min") },
                    enabled = prefs.alertsEnabled,
                )
            }
        }
        if (biometricAvailable) {
            // The top padding comes before toggleable, so that gap lies outside the touch area,
            // while the vertical padding added after it lies inside.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp)
                    .toggleable(
                        value = biometricEnabled,
                        role = Role.Switch,
                        onValueChange = onBiometricEnabledChange,
                    )
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Unlock with biometrics")
                Switch(checked = biometricEnabled, onCheckedChange = null)
            }
        }
    }
}
