/*
 * Holds the notification settings for a settings screen and keeps local storage and the server in
 * step with them. Preferences start as defaults and are replaced once by the first stored value.
 * After that, each setter copies the current value with one field changed and publishes it at
 * once. It then saves the new value and re-registers the device push token in a coroutine. The
 * biometric toggle has its own store and flow and is not sent to the server here.
 */
package com.solribex.sped.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solribex.sped.auth.AuthRepository
import com.solribex.sped.data.DevicePushTokenUpsert
import com.solribex.sped.data.NotificationPrefs
import com.solribex.sped.data.NotificationPrefsStore
import com.solribex.sped.data.ScheduleRepository
import com.solribex.sped.data.SecurityPrefsStore
import com.solribex.sped.data.SessionStore
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/** Lead-time choices, in minutes, for alerts. */
val ALERT_LEAD_MINUTES_OPTIONS: List<Int> = listOf(5, 10, 15)

class NotificationSettingsViewModel(
    private val prefsStore: NotificationPrefsStore,
    private val securityPrefsStore: SecurityPrefsStore,
    private val sessionStore: SessionStore,
    private val authRepository: AuthRepository,
    private val scheduleRepository: ScheduleRepository,
) : ViewModel() {

    private val _prefs = MutableStateFlow(
        NotificationPrefs()
    )
    val prefs: StateFlow<NotificationPrefs> = _prefs

    /** Device-local biometric lock toggle; false by default. */
    val biometricEnabled: StateFlow<Boolean> = securityPrefsStore.biometricEnabled.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        false,
    )

    init {
        // Reads only the first emission, so later changes in the store are not observed and _prefs
        // becomes the working copy after this load.
        viewModelScope.launch { _prefs.value = prefsStore.prefs.first() }
    }

    fun setAlertsEnabled(enabled: Boolean) {
        update(_prefs.value.copy(alertsEnabled = enabled))
    }

    // Stores any Int as given; nothing here limits it to ALERT_LEAD_MINUTES_OPTIONS.
    fun setLeadMinutes(minutes: Int) {
        update(_prefs.value.copy(alertLeadMinutes = minutes))
    }

    fun setBiometricEnabled(enabled: Boolean) {
        viewModelScope.launch { securityPrefsStore.setBiometricEnabled(enabled) }
    }

    private fun update(next: NotificationPrefs) {
        // Set before the launch so observers see the change at once; each call starts its own
        // save-and-push coroutine.
        _prefs.value = next
        viewModelScope.launch {
            prefsStore.save(next)
            pushToServer(next)
        }
    }

    /**
     * Re-registers this device's FCM token + preferences with the server so server-side push
     * follows the current settings.
     */
    private suspend fun pushToServer(prefs: NotificationPrefs) {
        // A missing owner, staff or user id ends the push quietly, after the local save has
        // already run.
        val ownerId = sessionStore.ownerId.first() ?: return
        val staffId = sessionStore.staffId.first() ?: return
        val userId = authRepository.getCurrentUserId() ?: return
        runCatching {
            val fcmToken = FirebaseMessaging.getInstance().token.await()
            scheduleRepository.registerDeviceToken(
                DevicePushTokenUpsert(
                    ownerId = ownerId,
                    userId = userId,
                    staffId = staffId,
                    fcmToken = fcmToken,
                    alertsEnabled = prefs.alertsEnabled,
                    alertLeadMinutes = prefs.alertLeadMinutes,
                ),
            )
        }
        // A failed token fetch/register is non-fatal: local prefs still apply.
    }
}
