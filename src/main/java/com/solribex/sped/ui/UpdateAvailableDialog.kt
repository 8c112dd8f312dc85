/*
 * Wraps an AlertDialog whose buttons and outside taps report back through onUpdate and onDecline.
 * The caller owns isUpdating and progressText and recomposes the dialog as they change.
 */
package com.solribex.sped.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Offers a newer release. While [isUpdating] a progress bar is shown and the dialog can't be
 * dismissed by tapping outside; [progressText] (a progress line or error) is shown when non-null.
 */
@Composable
fun UpdateAvailableDialog(
    newerVersion: String,
    isUpdating: Boolean,
    progressText: String?,
    onUpdate: () -> Unit,
    onDecline: () -> Unit,
) {
    // A back press or a tap outside calls onDecline only while no update is running. The Not now
    // button is not gated by isUpdating, so it calls onDecline even during a download.
    AlertDialog(
        onDismissRequest = { if (!isUpdating) onDecline() },
        title = { Text("Update available") },
        text = {
            Column {
                Text("Version $newerVersion is available.")
                // The progress bar is indeterminate and the "Downloading…" text is fixed, so no
                // percentage is shown; progressText below is the only line that changes.
                if (isUpdating) {
                    LinearProgressIndicator(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 16.dp),
                    )
                    Text("Downloading…", modifier = Modifier.padding(top = 8.dp))
                }
                if (progressText != null) {
                    Text(progressText, modifier = Modifier.padding(top = 8.dp))
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onUpdate, enabled = !isUpdating) { Text("Update") }
        },
        dismissButton = {
            TextButton(onClick = onDecline) { Text("Not now") }
        },
    )
}
