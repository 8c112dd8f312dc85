/*
 * Renders the top bar's menu icon and its dropdown, with the open flag held in shared state.
 * Tapping the icon sets the flag to true, and dismissing the dropdown sets it to false. The
 * dropdown's entries come from TopBarOverflowMenuContent. That class receives the same flag and
 * screen state, so each entry can close the menu and switch screens on its own.
 */
package com.solribex.sped

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity

internal class TopBarActions(
    private val menuExpandedState: MutableState<Boolean>,
    private val hasPttAccess: Boolean,
    private val onSignOut: () -> Unit,
    private val activity: FragmentActivity,
    private val screenState: MutableState<AppScreen>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(
        topAppBarScope: RowScope,
    ) {
        IconButton(
            onClick = { menuExpandedState.value = true },
            content = { Icon(Icons.Filled.Menu, contentDescription = "Menu") },
        )

        // A new TopBarOverflowMenuContent is built each time this content runs. It is invoked at
        // once with the dropdown's ColumnScope.
        DropdownMenu(
            expanded = menuExpandedState.value,
            onDismissRequest = { menuExpandedState.value = false },
        ) { TopBarOverflowMenuContent(hasPttAccess, onSignOut, activity, menuExpandedState, screenState).invoke(this) }
    }
}
