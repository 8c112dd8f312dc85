package com.solribex.sped.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solribex.sped.data.DevicePushTokenUpsert
import com.solribex.sped.data.NotificationPrefsStore
import com.solribex.sped.data.ScheduleRepository
import com.solribex.sped.data.SessionStore
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Owns the sign-in lifecycle. Kept thin: it delegates auth and membership lookup to
 * [AuthRepository], persists the session in [SessionStore], then exposes a single
 * [AuthState] for the app shell to switch on.
 */
class AuthViewModel(
    private val repository: AuthRepository,
    private val sessionStore: SessionStore,
    private val notificationPrefsStore: NotificationPrefsStore,
    private val scheduleRepository: ScheduleRepository = ScheduleRepository(),
) : ViewModel() {

    private val _state = MutableStateFlow<AuthState>(AuthState.Restoring)
    val state: StateFlow<AuthState> = _state

    init {
        // Hold in Restoring until auth is initialized and the stored session
        // (owner and staff ids) has been checked.
        viewModelScope.launch {
            repository.awaitInitialization()
            // All three must be present: a live auth user with no stored owner or staff id is
            // treated as signed out.
            val restored = repository.getCurrentUserId() != null &&
                sessionStore.ownerId.first() != null &&
                sessionStore.staffId.first() != null
            // A restored session is not fresh, so the biometric gate applies to it; a new sign-in
            // sets fresh and bypasses the gate.
            _state.value = if (restored) AuthState.SignedIn(fresh = false) else AuthState.SignedOut
        }
    }

    /**
     * Signs in, claims any pending invite, resolves the user's membership, persists it,
     * and advances to [AuthState.SignedIn] — or surfaces a helpful error if the account
     * isn't linked to any classroom yet.
     */
    fun signIn(email: String, password: String) {
        viewModelScope.launch {
            _state.value = AuthState.SigningIn
            try {
                repository.signIn(email, password)
                // Claim any pending membership before looking it up.
                repository.claimMembership()
                val membership = repository.myMembership()
                // A membership without a staff id counts as unlinked, since the session and push
                // token both need it.
                if (membership == null || membership.staffId == null) {
                    _state.value = AuthState.Error(
                        "This account isn't linked to a classroom yet. Ask your teacher to add " +
                            "your email to your staff record, then try again.",
                    )
                    return@launch
                }
                // The session is saved before the token registration and the SignedIn state, so a
                // restart after this point restores straight to SignedIn.
                sessionStore.save(
                    ownerId = membership.ownerId,
                    staffId = membership.staffId,
                    role = membership.role,
                )
                registerCurrentDeviceToken(
                    ownerId = membership.ownerId,
                    staffId = membership.staffId,
                )
                _state.value = AuthState.SignedIn(fresh = true)
            } catch (e: Exception) {
                // Any failure in sign-in, claim, lookup or save lands here; the state never stays
                // at SigningIn.
                _state.value = AuthState.Error(e.message ?: "Could not sign in.")
            }
        }
    }

    private suspend fun registerCurrentDeviceToken(ownerId: String, staffId: String) {
        // With no current user there is nothing to register against, so this returns quietly.
        val uid = repository.getCurrentUserId() ?: return
        // Token failures are swallowed so a push registration problem never blocks or fails
        // sign-in.
        runCatching {
            val token = FirebaseMessaging.getInstance().token.await()
            // The stored alert preferences travel with the token, so reminders match the device's
            // current settings.
            val prefs = notificationPrefsStore.prefs.first()
            scheduleRepository.registerDeviceToken(
                DevicePushTokenUpsert(
                ownerId = ownerId,
                userId = uid,
                staffId = staffId,
                fcmToken = token,
                alertsEnabled = prefs.alertsEnabled,
                alertLeadMinutes = prefs.alertLeadMinutes,
            ))
        }
    }

    /** Signs out, clears the cached membership, and returns to the signed-out state. */
    fun signOut() {
        viewModelScope.launch {
            // A failed server call still signs out on this device: the local auth session is
            // dropped all the same.
            runCatching { repository.signOut() }.onFailure { repository.clearSession() }
            // The session is cleared after auth sign-out and before SignedOut is published, so a
            // restore check never sees stale ids.
            sessionStore.clear()
            _state.value = AuthState.SignedOut
        }
    }
}
