/*
 * Shows a form for asking a teacher to change one schedule row, and renders whatever
 * ProposalUiState the caller passes in. The typed reason is kept locally and handed out through
 * onSubmit. Submitting, Error and Submitted then change what the form shows. Submitted replaces
 * the form with a confirmation whose Done button calls onDone.
 */
package com.solribex.sped.proposal

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solribex.sped.schedule.ScheduleRow

@Composable
fun ProposeChangeScreen(
    row: ScheduleRow,
    state: ProposalUiState,
    onSubmit: (String, String) -> Unit,
    onDone: () -> Unit,
) {
    // Created before the early return so the remembered text survives recomposition whichever
    // branch runs.
    val input = remember { mutableStateOf("") }
    if (state is ProposalUiState.Submitted) {
        Column(Modifier.padding(24.dp)) {
            Text("Sent to your teacher for review.",
                style = MaterialTheme.typography.bodyLarge)
            Button(onClick = onDone, modifier = Modifier.padding(top = 16.dp)) { Text("Done") }
        }
        return
    }
    // Only the exact value LUNCH gets the lunch wording; any other type falls to the escort text.
    val heading = when (row.assignmentType) {
        "LUNCH" -> "Requesting a different lunch time"
        else -> "Requesting to be removed from this escort"
    }
    Column(Modifier.padding(24.dp)) {
        Text("Requesting a change for ${row.timeRange}", style = MaterialTheme.typography.titleMedium)
        Text(heading, style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(bottom = 16.dp))
        OutlinedTextField(
            value = input.value,
            onValueChange = { input.value = it },
            label = { Text("Tell your teacher why? (optional)") },
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 16.dp),
        )
        // The error shows above the button but keeps the form and typed text, so the user can send
        // again.
        if (state is ProposalUiState.Error) {
            Text(state.message, color = MaterialTheme.colorScheme.error,
                modifier = Modifier.padding(bottom = 12.dp))
        }
        // Hiding the button while submitting blocks a second send until the state changes.
        if (state is ProposalUiState.Submitting) {
            CircularProgressIndicator()
        } else {
            Button(onClick = { onSubmit("IN_ROOM", input.value) }, modifier = Modifier.fillMaxWidth()) {
                Text("Send to teacher")
            }
        }
    }
}
