/*
 * Tests the notification and biometric settings screen and the biometric lock. Preference changes
 * are checked in three places: the Compose controls, the local NotificationPrefsStore and
 * SecurityPrefsStore, and the device_push_tokens row on BackendStandIn, which changes in the
 * background. The lock test shows that a fresh sign-in is not gated but a relaunch that restores a
 * saved session is. From the lock screen the user can unlock through the biometric prompt or sign
 * out.
 */
package com.solribex.sped

import android.hardware.biometrics.BiometricManager
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewModelScope
import com.solribex.sped.auth.AuthRepository
import com.solribex.sped.data.NotificationPrefs
import com.solribex.sped.data.NotificationPrefsStore
import com.solribex.sped.data.ScheduleRepository
import com.solribex.sped.data.SecurityPrefsStore
import com.solribex.sped.data.SessionStore
import com.solribex.sped.settings.NotificationSettingsViewModel
import com.solribex.sped.stubs.BackendStandIn
import com.solribex.sped.talk.TalkViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

class SettingsAndLockTest : AppTest() {
    private val notificationStore get() = NotificationPrefsStore(context)
    /**
     * Pairs the row's alerts_enabled and alert_lead_minutes in their JSON text form, so true and
     * 10 read as "true" and "10"; single() fails while there is no row or more than one.
     */
    private fun deviceRow() = BackendStandIn.rows("device_push_tokens").single()
        .let { it.getValue("alerts_enabled").toString() to it.getValue("alert_lead_minutes").toString() }

    /** Waits for work off the compose tree, running the main looper where it resumes. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); condition() }
    /**
     * Compares against strings built from the expected values, e.g. (false, 10) becomes ("false",
     * "10").
     */
    private fun waitForDeviceRow(alerts: Boolean, lead: Int) = waitFor { deviceRow() == ("$alerts" to "$lead") }

    @Test
    fun alertSettingsShowAtOnceAreSavedAndReachTheServerDeviceRow() {
        val first = signIn("para1@school.test")
        waitForSchedule()
        menu("Notifications")
        waitForText("Escort alerts")
        // The screen opens on the defaults: alerts on, 10 min selected.
        compose.onNodeWithText("Escort alerts").assertIsOn()
        compose.onNodeWithText("10 min").assertIsSelected()

        compose.onNodeWithText("Escort alerts").performClick()
        compose.onNodeWithText("Escort alerts").assertIsOff()
        // With alerts off the lead choices are disabled; on the row only alerts_enabled changes,
        // and the lead stays 10.
        compose.onNodeWithText("5 min").assertIsNotEnabled()
        waitForDeviceRow(false, 10)

        compose.onNodeWithText("Escort alerts").performClick()
        compose.onNodeWithText("15 min").performClick()
        compose.onNodeWithText("15 min").assertIsSelected()
        waitForDeviceRow(true, 15)
        // The local copy matches the server row: alerts on, 15 min.
        assertEquals(NotificationPrefs(true, 15), runBlocking { notificationStore.prefs.first() })

        compose.onNodeWithText("Unlock with biometrics").performClick()
        // The switch's save finishes in the background, so the store is polled until it reads
        // true.
        waitFor { runBlocking { SecurityPrefsStore(context).biometricEnabled.first() } }
        compose.onNodeWithText("Unlock with biometrics").assertIsOn()
        first.pause().stop().destroy()

        // Without biometrics the switch is gone and the lock does not apply; the settings stayed.
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java))
            .setCanAuthenticate(false)
        // biometricEnabled is still true in the store; only the device's ability changed, and
        // reaching the schedule shows no lock screen stood in the way.
        launch()
        waitForSchedule()
        menu("Notifications")
        waitForText("Escort alerts")
        compose.onNodeWithText("15 min").assertIsSelected()
        compose.onNodeWithText("Unlock with biometrics").assertDoesNotExist()
    }

    @Test
    fun withoutASessionOnlyTheLocalSaveHappens() {
        // Built by hand, outside any activity and with no stored session, so only this view
        // model's own scope does any work.
        val vm = NotificationSettingsViewModel(
            notificationStore, SecurityPrefsStore(context), SessionStore(context),
            AuthRepository(), ScheduleRepository(),
        )
        // Jobs already running from init are noted first, so the difference taken afterwards is
        // only the work setLeadMinutes started.
        val running = vm.viewModelScope.coroutineContext.job.children.toSet()
        vm.setLeadMinutes(5)
        // prefs shows the new lead right away, before any save completes.
        assertEquals(5, vm.prefs.value.alertLeadMinutes)
        val update = vm.viewModelScope.coroutineContext.job.children.toSet() - running
        // Up to 1000 rounds of 10 ms with the main looper idled, stopping once the new jobs end;
        // then the local save is checked and the server must still have no device row.
        for (i in 0 until 1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (update.none { it.isActive }) break
            Thread.sleep(10)
        }
        assertEquals(NotificationPrefs(true, 5), runBlocking { notificationStore.prefs.first() })
        assertTrue(BackendStandIn.rows("device_push_tokens").isEmpty())
    }

    @Test
    fun biometricLockGatesOnlyARestoredSession() {
        // Biometrics are enabled before the first sign-in, yet a password sign-in is neither
        // locked nor prompted.
        runBlocking { SecurityPrefsStore(context).setBiometricEnabled(true) }
        val first = signIn("para1@school.test")
        waitForSchedule()
        compose.onNodeWithText("SpEd Scheduler is locked").assertDoesNotExist()
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
        first.pause().stop().destroy()

        val second = launch()
        waitForText("SpEd Scheduler is locked")
        // The prompt appears some time after the lock screen, so it is polled; a successful
        // authentication then reveals the schedule.
        waitFor { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitForSchedule()
        second.pause().stop().destroy()

        val third = launch()
        waitForText("SpEd Scheduler is locked")
        // The app showed for a moment before the gate; its Talk load ends before the sign-out.
        val talk = third.vm<TalkViewModel>("user-para1")
        // A non-null pttAccess marks the Talk load as done; Talk's view model is keyed by the user
        // id.
        waitFor { talk.state.value.pttAccess != null }
        compose.onNodeWithText("Sign out").performClick()
        waitForText("Email")
        // A null staffId shows the lock screen's sign-out cleared the stored session.
        assertNull(runBlocking { SessionStore(context).staffId.first() })
    }
}
