/*
 * Covers change requests that para1 sends from schedule cards. Tapping an escort or lunch card
 * opens a request form, and sending writes a schedule_proposals row, which lastProposal reads back
 * with its block writes. Further tests check which cards are tappable for each role and that a
 * failed send writes nothing. The last one shows that the back press, the Back icon and the
 * Schedule icon each return to the schedule.
 */
package com.solribex.sped

import androidx.compose.ui.test.assertHasClickAction
import androidx.compose.ui.test.assertHasNoClickAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.solribex.sped.stubs.BackendStandIn
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test

class ProposalTest : AppTest() {
    /** The last proposal's day, reason and the slots of its block writes. */
    private fun lastProposal() = BackendStandIn.rows("schedule_proposals").last().let { p ->
        listOf("owner_id", "schedule_version_id", "proposed_by", "day_of_week", "reason").map { p[it]!!.jsonPrimitive.content } +
            p["rows"]!!.jsonArray.map { r -> r.jsonObject.let { "${it["period_slot"]} ${it["assignment_type"]!!.jsonPrimitive.content}" } }
    }

    @Test
    fun escortChangeIsSentToTheTeacher() {
        signIn("para1@school.test")
        showDay(1)
        compose.onNodeWithText("Escort — Falcon & Otter — Speech room").performClick()
        waitForText("Requesting to be removed from this escort")
        compose.onNodeWithText("Tell your teacher why? (optional)").performTextInput("Bus runs late")
        compose.onNodeWithText("Send to teacher").performClick()
        waitForText("Sent to your teacher for review.")
        // The Monday escort covers slots 0, 1 and 2; removing it writes IN_ROOM to each, alongside
        // day 1 and the typed reason.
        assertEquals(listOf("owner-1", "ver-active", "user-para1", "1", "Bus runs late", "0 IN_ROOM", "1 IN_ROOM", "2 IN_ROOM"), lastProposal())
        compose.onNodeWithText("Done").performClick()
        waitForSchedule()
    }

    @Test
    fun lunchChangeWritesEverySlotAndAFailedSendShowsItsError() {
        signIn("para1@school.test")
        showDay(4)
        compose.onNodeWithText("Lunch").performClick()
        waitForText("Requesting a different lunch time")
        compose.onNodeWithText("Send to teacher").performClick()
        waitForText("Sent to your teacher for review.")
        // With no reason typed the reason is an empty string; the Thursday lunch spans slots 48 to
        // 53, so six IN_ROOM writes follow.
        assertEquals(listOf("owner-1", "ver-active", "user-para1", "4", "") + (48..53).map { "$it IN_ROOM" }, lastProposal())
        compose.onNodeWithText("Done").performClick()

        showDay(1)
        compose.onNodeWithText("Lunch").performClick()
        // After this reset the send is rejected; the form shows an error containing JWT and the
        // reseeded table has no rows.
        BackendStandIn.reset() // the server forgets the session
        compose.onNodeWithText("Send to teacher").performClick()
        waitForText("JWT")
        assertEquals(emptyList<Any>(), BackendStandIn.rows("schedule_proposals"))
    }

    @Test
    fun onlyEscortAndLunchCardsOpenARequestAndNotForATeacher() {
        val para = signIn("para1@school.test")
        showDay(1)
        compose.onNodeWithText("Escort — Falcon & Otter — Speech room").assertHasClickAction()
        compose.onNodeWithText("Lunch").assertHasClickAction()
        // Only escort and lunch cards take clicks; the IN_ROOM card does not.
        compose.onNodeWithText("In room").assertHasNoClickAction()
        para.pause().stop().destroy()
        // Runs the @Before setup again by hand, so the teacher signs in on a reseeded backend with
        // emptied stores.
        startBackend()

        signIn("teacher@school.test")
        showDay(1)
        waitForText("Escort")
        // For the teacher, neither the escort card nor the lunch card is clickable.
        compose.onNodeWithText("Escort").assertHasNoClickAction()
        compose.onNodeWithText("Lunch").assertHasNoClickAction()
    }

    @Test
    fun backArrowScheduleIconAndSystemBackReturnToTheSchedule() {
        val activity = signIn("para1@school.test")
        showDay(1)
        compose.onNodeWithText("Lunch").performClick()
        waitForText("Send to teacher")
        // Dispatching the back press directly exercises the system back path without a key event.
        activity.get().onBackPressedDispatcher.onBackPressed()
        waitForSchedule()
        compose.onNodeWithContentDescription("Talk").performClick()
        waitForText("Hold to talk")
        compose.onNodeWithContentDescription("Back").performClick()
        waitForSchedule()
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Notifications").performClick()
        waitForText("Escort alerts")
        compose.onNodeWithContentDescription("Schedule").performClick()
        waitForSchedule()
    }
}
