package com.solribex.sped

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solribex.sped.auth.biometricAvailable
import com.solribex.sped.auth.showBiometricPrompt
import com.solribex.sped.auth.BiometricGateScreen
import com.solribex.sped.data.SecurityPrefsStore
import com.solribex.sped.data.SessionStore
import com.solribex.sped.network.UpdateChecker
import com.solribex.sped.talk.TalkViewModel
import com.solribex.sped.ui.AppFooter
import com.solribex.sped.ui.UpdateAvailableDialog
import kotlinx.coroutines.launch

/** Full-screen loading spinner with the app footer pinned to the bottom. */
@Composable
private fun LoadingScreen() {
    Box(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Centred in a full-size column so the spinner stays mid-screen while the footer is
            // laid out separately.
            CircularProgressIndicator()
        }
        // Aligned inside the outer Box, so the footer overlays the bottom edge and does not push
        // the spinner off centre.
        Box(modifier = Modifier.align(Alignment.BottomCenter)) {
            AppFooter()
        }
    }
}

/**
 * If the user has biometric unlock enabled, gate content behind a
 * BiometricPrompt before rendering. Content either shows right after the
 * prompt accepts the user, or immediately if biometric isn't enabled /
 * available on this device, or the gate is bypassed.
 */
@Composable
private fun BiometricGate(
    activity: FragmentActivity,
    bypassGate: Boolean,
    store: SecurityPrefsStore,
    onDismiss: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Starts as false, so content may render briefly before the stored preference arrives and the
    // gate takes over.
    val enabled by store.biometricEnabled.collectAsState(initial = false)
    // Held with remember, so unlocking lasts only while this composable stays in composition;
    // leaving and re-entering it asks again.
    var unlocked by remember { mutableStateOf(false) }

    // The gate applies only while every condition holds; once unlocked flips true this recomposes
    // to content and the prompt is never shown again for this composition.
    val needsGate = enabled && !bypassGate && !unlocked && biometricAvailable(activity)

    if (!needsGate) {
        content()
        return
    }

    // Keyed on Unit so the prompt auto-launches once when the gate first appears, not on every
    // recomposition; later retries go through the gate screen's unlock button.
    LaunchedEffect(Unit) {
        showBiometricPrompt(
            activity = activity,
            title = "Unlock SpEd Scheduler",
            subtitle = "Confirm it's you to see your schedule",
            onResult = { if (it) unlocked = true },
        )
    }
    BiometricGateScreen(
        onUnlock = {
            showBiometricPrompt(
                activity = activity,
                title = "Unlock SpEd Scheduler",
                subtitle = "Confirm it's you to see your schedule",
                onResult = { if (it) unlocked = true },
            )
        },
        onDismiss = onDismiss,
    )
}

/**
 * The authenticated experience: a top app bar (with an overflow menu for the
 * less-common actions) wrapping the scheduler.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SignedInApp(
    viewModelFactory: AppViewModelFactory,
    store: SessionStore,
    activity: FragmentActivity,
    onSignOut: () -> Unit,
    onEnterTalk: () -> Unit,
) {
    // Role starts as null, which is not "TEACHER", so proposing is allowed until the stored role
    // loads.
    val role by store.role.collectAsState(initial = null)
    // Everyone except the TEACHER role may propose schedule changes.
    val canProposeChanges = role != "TEACHER"
    // Screen selection lives in remember, so it returns to Schedule whenever SignedInApp leaves
    // and re-enters composition.
    var screen by remember { mutableStateOf<AppScreen>(AppScreen.Schedule) }
    var menuExpanded by remember { mutableStateOf(false) }
    // Version string returned when a newer release is found; drives the dialog.
    var newVersion by remember { mutableStateOf<String?>(null) }
    var isUpdating by remember { mutableStateOf(false) }
    var downloadProgress by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Scoped to the owning ViewModelStore, so Talk state survives switching between Schedule and
    // Talk.
    val talkViewModel: TalkViewModel = viewModel(factory = viewModelFactory)
    val talkState by talkViewModel.state.collectAsState()
    // A missing pttAccess and the value "NONE" both hide the Talk button.
    val hasPttAccess = talkState.pttAccess != null && talkState.pttAccess != "NONE"

    // Background update check on launch.
    LaunchedEffect(Unit) {
        // Runs once per entry into the signed-in app; a null result leaves the update dialog
        // hidden.
        newVersion = UpdateChecker.newerVersionAvailable()
    }
    // Back gesture on a subpage returns to the schedule instead of exiting the app.
    BackHandler(enabled = screen != AppScreen.Schedule) { screen = AppScreen.Schedule }
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        "SpEd Scheduler",
                        style = MaterialTheme.typography.titleMedium,
                    )
                },
                navigationIcon = {
                    if (screen != AppScreen.Schedule) {
                        IconButton(onClick = { screen = AppScreen.Schedule }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                        }
                    }
                },
                actions = {
                    IconButton(onClick = { screen = AppScreen.Schedule }, enabled = screen != AppScreen.Schedule) {
                        Icon(
                            Icons.Default.CalendarMonth,
                            contentDescription = "Schedule",
                            tint = if (screen == AppScreen.Schedule) MaterialTheme.colorScheme.primary else LocalContentColor.current,
                        )
                    }
                    if (hasPttAccess) {
                        // Shown only with push-to-talk access; disabled while the Talk screen is
                        // already open.
                        IconButton(onClick = { screen = AppScreen.Talk }, enabled = screen != AppScreen.Talk) {
                            Icon(
                                Icons.Default.Mic,
                                contentDescription = "Talk",
                                tint = if (screen == AppScreen.Talk) MaterialTheme.colorScheme.primary else LocalContentColor.current,
                            )
                        }
                    }
                    Box {
                        // The Box anchors the dropdown to this button's position.
                        IconButton(onClick = { menuExpanded = true }) {
                            Icon(Icons.Default.MoreVert, contentDescription = "More options")
                        }
                        DropdownMenu(
                            expanded = menuExpanded,
                            onDismissRequest = { menuExpanded = false },
                        ) {
                            // The menu is closed before signing out so it is not left expanded if
                            // this composable stays on screen.
                            DropdownMenuItem(
                                leadingIcon = {
                                    Icon(
                                        imageVector = Icons.AutoMirrored.Filled.Logout,
                                        contentDescription = null,
                                    )
                                },
                                text = { Text("Sign out") },
                                onClick = { menuExpanded = false; onSignOut() },
                            )
                        }
                    }
                },
            )
        },
        bottomBar = { AppFooter() },
    ) { padding ->
        Surface(modifier = Modifier.padding(padding)) {
            when (screen) {
                // The authed client and the factory-derived sheet id and lock flag are fetched
                // each time the Schedule screen composes.
                AppScreen.Schedule -> MainScreen(
                    client = rememberAuthedClient(activity),
                    canProposeChanges = canProposeChanges,
                    propose = viewModelFactory::propose,
                    driveCurrentWeekCloud = viewModelFactory::driveCurrentWeekCloud,
                    loadWeekSnapshot = viewModelFactory::loadWeekSnapshot,
                    loadCalendars = viewModelFactory::loadCalendars,
                    setClaudeTaDoc = viewModelFactory::setClaudeTaDoc,
                    clearClaudeTaDoc = viewModelFactory::clearClaudeTaDoc,
                    getClaudeTaDoc = viewModelFactory::getClaudeTaDoc,
                    spedClassSheetId = viewModelFactory.spedClassSheetId(),
                    isDriveContentLocked = viewModelFactory.isDriveContentLocked(),
                )
                AppScreen.Talk -> TalkScreen(
                    viewModel = talkViewModel,
                    state = talkState,
                    onEnterTalk = onEnterTalk,
                )
            }
        }
    }

    // Update-available dialog: shown when a newer release exists.
    newVersion?.let { version ->
        UpdateAvailableDialog(
            newerVersion = version,
            isUpdating = isUpdating,
            progressText = downloadProgress,
            onUpdate = {
                downloadProgress = null
                isUpdating = true
                scope.launch {
                    // isUpdating is read through a lambda so the download sees the current value
                    // at each check rather than the value captured when the button was pressed.
                    UpdateChecker.downloadAndInstall(
                        context = context,
                        version = version,
                        isUpdating = { isUpdating },
                        onProgress = { text, updating ->
                            downloadProgress = text
                            isUpdating = updating
                        },
                    )
                }
            },
            onDecline = { newVersion = null; downloadProgress = null },
        )
    }
}
