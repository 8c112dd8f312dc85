/*
 * Drives sign-in, relaunch, exit and sign-out through MainActivity, checking side effects on
 * BackendStandIn's device_push_tokens table and on the device's SessionStore. One test carries a
 * single session across three launches. Another shows that a failing server sign-out still clears
 * the device. The third covers the two error messages of a failed sign-in.
 */
package com.solribex.sped

import android.Manifest
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.google.firebase.messaging.FirebaseMessaging
import com.solribex.sped.data.SessionStore
import com.solribex.sped.data.SupabaseClientProvider
import com.solribex.sped.stubs.BackendStandIn
import io.github.jan.supabase.gotrue.auth
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AuthFlowTest : AppTest() {
    @Test
    fun signInRegistersTheDeviceThenRestoresExitsAndSignsOut() {
        // The first launch holds no notification permission, so the app asks for it; the device
        // row written after sign-in carries the seeded owner, user and staff ids, the messaging
        // token and the alert values true and 10.
        val first = signIn("para1@school.test")
        waitForSchedule()
        compose.onNodeWithText("SpEd Scheduler").assertExists()
        val perm = shadowOf(first.get()).lastRequestedPermission
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in perm.requestedPermissions)
        val row = BackendStandIn.rows("device_push_tokens").single()
        // The expected token is read from FirebaseMessaging itself, so the row is matched against
        // whatever token the device holds.
        val token = runBlocking { FirebaseMessaging.getInstance().token.await() }
        assertEquals(
            listOf("owner-1", "user-para1", "staff-para1", token, "true", "10"),
            listOf("owner_id", "user_id", "staff_id", "fcm_token", "alerts_enabled", "alert_lead_minutes")
                .map { row.getValue(it).jsonPrimitive.content },
        )
        // The activity is destroyed but SessionStore is not cleared, so the next launch restores
        // the session.
        first.pause().stop().destroy()

        // Relaunched with the permission granted: straight to the app, nothing asked.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val second = launch()
        waitForSchedule()
        // Null means this launch made no permission request at all.
        assertNull(shadowOf(second.get()).lastRequestedPermission)
        menu("Exit")
        // Exit only finishes the activity; the stored session stays, which the third launch relies
        // on to reach the schedule.
        assertTrue(second.get().isFinishing)
        second.pause().stop().destroy()

        launch()
        waitForSchedule()
        // Sign out is used only after the Talk action has appeared.
        compose.waitUntil { compose.onAllNodesWithContentDescription("Talk").fetchSemanticsNodes().isNotEmpty() }
        menu("Sign out")
        waitForText("Email")
        // A null ownerId shows the sign-out cleared the stored session.
        assertNull(runBlocking { SessionStore(context).ownerId.first() })
    }

    @Test
    fun aSignOutWhoseServerCallFailsStillSignsOutOnTheDevice() {
        signIn("para1@school.test")
        waitForSchedule()
        // From here BackendStandIn fails the server sign-out; the assertions show the local
        // session and the client's current user are cleared anyway.
        BackendStandIn.failSignOut = true
        menu("Sign out")
        waitForText("Email")
        assertNull(runBlocking { SessionStore(context).ownerId.first() })
        assertNull(SupabaseClientProvider.client.auth.currentUserOrNull())
    }

    @Test
    fun wrongPasswordAndUnlinkedAccountShowTheirErrors() {
        val activity = signIn("para1@school.test", "wrong-password")
        waitForText("Invalid login credentials")
        // A rejected password never reaches the notification permission request.
        assertNull(shadowOf(activity.get()).lastRequestedPermission)
        // The email field is found by the address typed into it earlier; performTextReplacement
        // swaps its whole content.
        compose.onNodeWithText("para1@school.test").performTextReplacement("stranger@school.test")
        compose.onNode(hasText("Password")).performTextReplacement("password123")
        compose.onNode(hasText("Sign in") and hasClickAction()).performClick()
        // A correct password for an account not linked to a classroom gets its own message, and no
        // device row is written.
        waitForText("isn't linked to a classroom yet")
        assertTrue(BackendStandIn.rows("device_push_tokens").isEmpty())
    }
}
