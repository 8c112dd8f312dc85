package com.solribex.sped

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.platform.LocalAutofillManager
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solribex.sped.auth.AuthRepository
import com.solribex.sped.auth.AuthState
import com.solribex.sped.auth.AuthViewModel
import com.solribex.sped.auth.BiometricGateScreen
import com.solribex.sped.auth.LoginScreen
import com.solribex.sped.auth.biometricAvailable
import com.solribex.sped.auth.showBiometricPrompt
import com.solribex.sped.data.NotificationPrefsStore
import com.solribex.sped.data.PttPrefsStore
import com.solribex.sped.data.SecurityPrefsStore
import com.solribex.sped.data.SessionStore
import com.solribex.sped.network.UpdateChecker
import com.solribex.sped.talk.TalkViewModel
import com.solribex.sped.ui.AppFooter
import com.solribex.sped.ui.SplashScreen
import com.solribex.sped.ui.UpdateAvailableDialog
import com.solribex.sped.ui.theme.SpedTheme
import kotlinx.coroutines.launch

class MainActivity : FragmentActivity() {

    private fun ensureNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; on older releases
        // notifications need no grant, so nothing is requested.
        if (Build.VERSION.SDK_INT < 33) return
        val granted = ContextCompat.checkSelfPermission(
            this, Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    // Register the result launchers as fields — they must be present before the
    // first STARTED state, which happens inside super.onCreate(). Calling
    // registerForActivityResult inside setContent (i.e. lazily, after
    // STARTED) throws IllegalStateException because the owners already
    // transitioned. Permissions are only requested on demand: the mic via
    // ensureMicPermission, and POST_NOTIFICATIONS from the signed-in branch.
    private val requestNotificationPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* outcome ignored */ }
    private val requestMicPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { _ ->
            // Outcome is ignored here.
        }

    /// Requests the mic permission if it isn't already granted; otherwise
    /// this is a no-op.
    private fun ensureMicPermission() {
        // Invoked from SignedInApp via onEnterTalk, so the mic prompt appears only when a feature
        // asks for it, never at launch; a denial is not tracked, so a later call may try again.
        val granted = ContextCompat.checkSelfPermission(
            this, Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) requestMicPermission.launch(Manifest.permission.RECORD_AUDIO)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The stores and factory are built once per onCreate and captured by setContent, so every
        // viewModel(factory = factory) call in this composition shares the same store instances; a
        // configuration change rebuilds them, while the ViewModels themselves survive.
        super.onCreate(savedInstanceState)
        val sessionStore = SessionStore(applicationContext)
        val notificationStore = NotificationPrefsStore(applicationContext)
        val securityStore = SecurityPrefsStore(applicationContext)
        val pttStore = PttPrefsStore(applicationContext)
        val factory = AppViewModelFactory(sessionStore, notificationStore, securityStore, pttStore, cacheDir)

        setContent {
            SpedTheme {
                Surface(modifier = Modifier) {
                    // Splash is shown first; tracked in remember so it's never
                    // triggered again once auth resolves.
                    val showSplash = remember { mutableStateOf(true) }

                    val authViewModel: AuthViewModel = viewModel(factory = factory)
                    val authState by authViewModel.state.collectAsState()
                    // May be null; used to commit saved creds on sign-in so the
                    // password manager prompts to remember them.
                    val autofillManager = LocalAutofillManager.current

                    // The splash must finish before any auth branch renders, even when the state
                    // is already SignedIn, so LoginScreen or the app never flashes under it.
                    if (showSplash.value) {
                        SplashScreen(onFinish = { showSplash.value = false })
                    } else {
                        // The local val gives a stable snapshot of the delegated state so the
                        // SignedIn smart cast holds; any other state, including failures, falls
                        // through to LoginScreen, which receives the full state.
                        when (val auth = authState) {
                            is AuthState.Restoring -> LoadingScreen()
                            is AuthState.SignedIn -> {
                                // Keyed on Unit, this runs once each time the signed-in branch
                                // enters composition, not on every recomposition; leaving and
                                // re-entering the branch, such as after sign-out and sign-in, asks
                                // again if the permission is still missing.
                                LaunchedEffect(Unit) { ensureNotificationPermission() }
                                // Fresh login → commit saved credentials so
                                // the password manager shows its
                                // "save password?" dialog. Gated on
                                // `fresh` so a restored session doesn't
                                // re-prompt on every cold launch.
                                if (auth.fresh) {
                                    // autofillManager may be null, in which case the commit is
                                    // skipped and no save prompt appears.
                                    LaunchedEffect(Unit) { autofillManager?.commit() }
                                }
                                // fresh is passed through so the gate can treat a just-entered
                                // password differently from a restored session; both sign-out
                                // paths call the same AuthViewModel method.
                                BiometricGate(
                                    activity = this@MainActivity,
                                    bypassGate = auth.fresh,
                                    store = securityStore,
                                    onDismiss = authViewModel::signOut,
                                ) {
                                    SignedInApp(
                                        viewModelFactory = factory,
                                        store = sessionStore,
                                        activity = this@MainActivity,
                                        onSignOut = authViewModel::signOut,
                                        onEnterTalk = ::ensureMicPermission,
                                    )
                                }
                            }
                            else -> LoginScreen(
                                state = authState,
                                onSignIn = authViewModel::signIn,
                            )
                        }
                    }
                }
            }
        }
    }
}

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
    val screen = remember { mutableStateOf<AppScreen>(AppScreen.Schedule) }
    val menuExpanded = remember { mutableStateOf(false) }
    // Version string returned when a newer release is found; drives the dialog.
    val newVersion = remember { mutableStateOf<String?>(null) }
    val isUpdating = remember { mutableStateOf(false) }
    val downloadProgress = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Scoped to the owning ViewModelStore, so Talk state survives switching between Schedule and
    // Talk; keyed by the signed-in user, so a sign-in as someone else loads that member's own.
    val talkViewModel: TalkViewModel = viewModel(key = AuthRepository().getCurrentUserId(), factory = viewModelFactory)
    val talkState = talkViewModel.state.collectAsState()
    // A missing pttAccess and the value "NONE" both hide the Talk button.
    val hasPttAccess = talkState.value.pttAccess != null && talkState.value.pttAccess != "NONE"

    // Background update check on launch.
    LaunchedEffect(Unit) {
        // Runs once per entry into the signed-in app; a null result leaves the update dialog
        // hidden.
        newVersion.value = UpdateChecker.newerVersionAvailable()
    }
    // Back gesture on a subpage returns to the schedule instead of exiting the app.
    BackHandler(enabled = screen.value != AppScreen.Schedule) { screen.value = AppScreen.Schedule }
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        "SpEd Scheduler",
                        style = MaterialTheme.typography.titleMedium,
                    )
                },
                navigationIcon = { ScheduleBackButton(screen)() },
                actions = {
                    IconButton(onClick = { screen.value = AppScreen.Schedule }, enabled = screen.value != AppScreen.Schedule) {
                        Icon(
                            Icons.Default.CalendarMonth,
                            contentDescription = "Schedule",
                            tint = if (screen.value == AppScreen.Schedule) MaterialTheme.colorScheme.primary else LocalContentColor.current,
                        )
                    }
                    if (hasPttAccess) {
                        // Shown only with push-to-talk access; disabled while the Talk screen is
                        // already open.
                        IconButton(onClick = { screen.value = AppScreen.Talk }, enabled = screen.value != AppScreen.Talk) {
                            Icon(
                                Icons.Default.Mic,
                                contentDescription = "Talk",
                                tint = if (screen.value == AppScreen.Talk) MaterialTheme.colorScheme.primary else LocalContentColor.current,
                            )
                        }
                    }
                    TopBarActions(menuExpanded, hasPttAccess, onSignOut, activity, screen)(this)
                },
            )
        },
        bottomBar = { AppFooter() },
    ) { padding ->
        Surface(modifier = Modifier.padding(padding)) {
            SignedInAppScreenContent(
                viewModelFactory, canProposeChanges, activity, onEnterTalk, talkViewModel, screen, talkState,
            )()
        }
    }

    // Update-available dialog: shown when a newer release exists.
    newVersion.value?.let { version ->
        UpdateAvailableDialog(
            newerVersion = version,
            isUpdating = isUpdating.value,
            progressText = downloadProgress.value,
            onUpdate = {
                downloadProgress.value = null
                isUpdating.value = true
                scope.launch {
                    // The task clears the offer on success, or leaves it with the error's message.
                    SignedInAppUpdateTask(context, version, newVersion, downloadProgress, isUpdating).run()
                }
            },
            onDecline = { newVersion.value = null; downloadProgress.value = null },
        )
    }
}
