/*
 * Draws a back icon that returns to the schedule screen by writing the shared screen state.
 * Nothing is drawn while the schedule screen is already shown.
 */
package com.solribex.sped

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ScheduleBackButton(
    private val screenState: MutableState<AppScreen>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading screenState.value during composition makes this recompose when the screen
        // changes, so the button appears and disappears with it.
        if (screenState.value != AppScreen.Schedule) {
            IconButton(
                onClick = { screenState.value = AppScreen.Schedule },
                content = { Icon(Icons.Filled.ArrowBack, contentDescription = "Back") },
            )
        }
    }
}
