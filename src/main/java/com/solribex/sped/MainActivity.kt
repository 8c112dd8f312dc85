package com.solribex.sped

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalAutofillManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewmodel.compose.viewModel
import com.solribex.sped.auth.AuthState
import com.solribex.sped.auth.AuthViewModel
import com.solribex.sped.auth.LoginScreen
import com.solribex.sped.data.NotificationPrefsStore
import com.solribex.sped.data.PttPrefsStore
import com.solribex.sped.data.SecurityPrefsStore
import com.solribex.sped.data.SessionStore
import com.solribex.sped.ui.SplashScreen
import com.solribex.sped.ui.theme.SpedTheme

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
        // Invoked from SignedInApp via onNeedMic, so the mic prompt appears only when a feature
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
                                    fresh = auth.fresh,
                                    securityStore = securityStore,
                                    onSignOut = authViewModel::signOut,
                                ) {
                                    SignedInApp(
                                        factory = factory,
                                        sessionStore = sessionStore,
                                        activity = this@MainActivity,
                                        onSignOut = authViewModel::signOut,
                                        onNeedMic = ::ensureMicPermission,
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
