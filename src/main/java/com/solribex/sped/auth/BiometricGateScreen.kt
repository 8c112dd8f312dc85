/*
 * Renders a full-screen, centred lock prompt with a fingerprint icon, a title and two buttons. It
 * keeps no state, so the caller decides when it shows. Unlock goes straight to onUnlock and Sign
 * out to onDismiss.
 */
package com.solribex.sped.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Lock screen shown while biometric unlock is pending. */
@Composable
fun BiometricGateScreen(onUnlock: () -> Unit, onDismiss: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // contentDescription is null, so the icon is decorative and screen readers read only the
        // title and the buttons.
        Icon(
            Icons.Filled.Fingerprint,
            contentDescription = null,
            modifier = Modifier.size(64.dp),
        )
        Text(
            "SpEd Scheduler is locked",
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(vertical = 16.dp),
        )
        Button(onClick = onUnlock) { Text("Unlock") }
        TextButton(onClick = onDismiss) { Text("Sign out") }
    }
}
