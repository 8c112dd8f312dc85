/*
 * Lists the overflow menu entries in order: an optional Talk entry, then Notifications, Sign out
 * and Exit. Each entry first sets the shared expanded flag to false, so the dropdown closes. It
 * then switches the shared screen state, runs the sign-out callback or finishes the activity. Talk
 * and Notifications only change which screen the caller shows.
 */
package com.solribex.sped

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity

internal class TopBarOverflowMenuContent(
    private val hasPttAccess: Boolean,
    private val onSignOut: () -> Unit,
    private val activity: FragmentActivity,
    private val menuExpandedState: MutableState<Boolean>,
    private val screenState: MutableState<AppScreen>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(
        dropdownMenuScope: ColumnScope,
    ) {
        // Talk is offered only when hasPttAccess is true. Without it, the menu has three entries.
        if (hasPttAccess) {
            DropdownMenuItem(
                text = { Text("Talk") },
                onClick = {
                    menuExpandedState.value = false
                    screenState.value = AppScreen.Talk
                },
            )
        }

        DropdownMenuItem(
            text = { Text("Notifications") },
            onClick = {
                menuExpandedState.value = false
                screenState.value = AppScreen.NotificationSettings
            },
        )

        // This entry does no sign-out work itself. It closes the menu and leaves the rest to the
        // caller's callback.
        DropdownMenuItem(
            text = { Text("Sign out") },
            onClick = {
                menuExpandedState.value = false
                onSignOut()
            },
        )
        // finishAffinity finishes this activity and the activities below it in the current task
        // that share its affinity.
        DropdownMenuItem(
            text = { Text("Exit") },
            onClick = {
                menuExpandedState.value = false
                activity.finishAffinity()
            },
        )
    }
}
