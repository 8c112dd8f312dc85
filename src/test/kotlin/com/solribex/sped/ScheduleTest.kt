/*
 * Holds helpers shared by the UI tests, plus the schedule tests. until and hasDesc check state,
 * showDay steps the day navigation, vm fetches the activity's view models, and setColumn changes
 * seeded rows through the app's own client. ScheduleTest reads MainActivity's ScheduleViewModel
 * state and checks the week's rows and block colors. It then changes server rows and calls load to
 * see the empty and signed-out texts and the effect of a different day start.
 */
package com.solribex.sped

import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.solribex.sped.data.BlockColor
import com.solribex.sped.data.DEFAULT_BLOCK_COLORS
import com.solribex.sped.data.SessionStore
import com.solribex.sped.data.SupabaseClientProvider
import com.solribex.sped.schedule.ScheduleUiState
import com.solribex.sped.schedule.ScheduleViewModel
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Waits for a condition on state outside the UI, running the app's main looper meanwhile. */
fun AppTest.until(condition: () -> Boolean) = compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

/**
 * Checks once without waiting; callers put it inside a wait or a loop.
 */
fun AppTest.hasDesc(desc: String) = compose.onAllNodesWithContentDescription(desc).fetchSemanticsNodes().isNotEmpty()

/** Shows the schedule of [day] (1 = Monday), stepping there from Monday. */
fun AppTest.showDay(day: Int) {
    // Presses Previous day until that action disappears, which leaves Monday showing, then presses
    // Next day day - 1 times; day 1, or any value below 1, presses it zero times.
    waitForSchedule()
    while (hasDesc("Previous day")) compose.onNodeWithContentDescription("Previous day").performClick()
    repeat(day - 1) { compose.onNodeWithContentDescription("Next day").performClick() }
}

/** The activity's view model of class [T], under [key] when the app keys it (Talk: by the signed-in user's id). */
inline fun <reified T : ViewModel> ActivityController<MainActivity>.vm(key: String? = null): T =
    ViewModelProvider(get()).let { provider -> key?.let { provider[it, T::class.java] } ?: provider[T::class.java] }

/** Sets one column of one row on the server, as the signed-in user. */
fun setColumn(table: String, id: String, column: String, value: Boolean?) = runBlocking {
    // Goes through the app's shared client, so the update carries the signed-in user's session; a
    // null value writes JSON null to the column.
    SupabaseClientProvider.client.postgrest.from(table).update({ set(column, value) }) { filter { eq("id", id) } }
}

class ScheduleTest : AppTest() {
    @Test
    fun myWeekFromMainActivityWithEmptyAndErrorTexts() {
        val activity = signIn("para1@school.test")
        showDay(1)
        // Monday's first two blocks with their formatted time ranges, joined by an en dash.
        listOf("Monday", "8:00 AM–8:15 AM", "Escort — Falcon & Otter — Speech room", "8:15 AM–8:45 AM", "In room").forEach { waitForText(it) }
        for ((day, text) in listOf("Tuesday" to "Escort — Maple — Resource room", "Wednesday" to "No assignments scheduled.",
                "Thursday" to "Escort — Falcon & Otter — OT room", "Friday" to "10:30 AM–10:35 AM")) {
            // Each step moves one day forward and checks one text of that day; Wednesday has no
            // rows, so its empty text shows.
            compose.onNodeWithContentDescription("Next day").performClick()
            waitForText(day); waitForText(text)
        }
        val vm = activity.vm<ScheduleViewModel>()
        // The cast fails the test if the state is anything but Loaded.
        val colors = (vm.state.value as ScheduleUiState.Loaded).blockColors
        // LUNCH carries its own colors, while ESCORT matches the entry in DEFAULT_BLOCK_COLORS.
        assertEquals(BlockColor("#ffe0b2", "#4e2a00"), colors["LUNCH"])
        assertEquals(DEFAULT_BLOCK_COLORS["ESCORT"], colors["ESCORT"])

        // With this version inactive, load shows the no-schedule text; clearing SessionStore next
        // makes load show Not signed in. load is called directly, so the view model refetches
        // without a relaunch.
        setColumn("schedule_versions", "ver-active", "is_active", false)
        vm.load()
        waitForText("No schedule has been generated yet.")
        runBlocking { SessionStore(context).clear() }
        vm.load()
        waitForText("Not signed in.")
    }

    @Test
    fun rowsMergeByTypeTitleAndStudentsWithEscortLocationsAtTheSettingsDayStart() {
        val activity = signIn("para1@school.test")
        showDay(1)
        val vm = activity.vm<ScheduleViewModel>()
        // Renders each row as one string of time range, type, title, students, location and slot
        // indexes, so a whole week compares in one assertEquals.
        fun rows() = (vm.state.value as ScheduleUiState.Loaded).rowsByDay.mapValues { (_, rows) ->
            rows.map { "${it.timeRange} ${it.assignmentType} ${it.title} ${it.studentNames} ${it.location} ${it.slotIndexes}" }
        }
        // Each slot is five minutes from the 8:00 day start: slots 0 to 2 share type, title and
        // students and form one 8:00–8:15 row, and slot 70 lands at 1:50 PM. On Tuesday slots 10
        // to 11 and slot 12 split by students. On Friday, Math at 30 and 32 stays apart because no
        // row covers 31, and Science at 33 differs by title. Only the first escort gets Speech
        // room, from Falcon's overlapping requirement.
        assertEquals(mapOf(
            1 to listOf(
                "8:00 AM–8:15 AM ESCORT Bus to room [Falcon, Otter] Speech room [0, 1, 2]",
                "8:15 AM–8:45 AM IN_ROOM Reading group [] null [3, 4, 5, 6, 7, 8]",
                "12:00 PM–12:30 PM LUNCH Lunch [] null [48, 49, 50, 51, 52, 53]",
                "1:00 PM–1:10 PM DUTY Recess duty [] null [60, 61]",
                "1:50 PM–1:55 PM ESCORT null [Maple] null [70]"),
            2 to listOf(
                "8:50 AM–9:00 AM ESCORT To speech [Maple] Resource room [10, 11]",
                "9:00 AM–9:05 AM ESCORT To speech [Falcon] null [12]",
                "9:40 AM–10:00 AM IN_ROOM null [] null [20, 21, 22, 23]"),
            4 to listOf(
                "8:00 AM–8:15 AM ESCORT Bus to room [Falcon, Otter] OT room [0, 1, 2]",
                "12:00 PM–12:30 PM LUNCH Lunch [] null [48, 49, 50, 51, 52, 53]"),
            5 to listOf(
                "10:30 AM–10:35 AM IN_ROOM Math [] null [30]",
                "10:40 AM–10:45 AM IN_ROOM Math [] null [32]",
                "10:45 AM–10:50 AM IN_ROOM Science [] null [33]",
                "1:00 PM–1:10 PM DUTY Recess duty [] null [60, 61]"),
        ), rows())

        // Without a day start in the settings the version's 07:30 applies, and Falcon's Monday
        // requirement (07:45-08:10) no longer overlaps the escort.
        setColumn("settings", "settings-1", "day_start_minutes", null)
        // Now slots 0 to 2 run 7:30 to 7:45, ending exactly when Falcon's requirement begins;
        // touching at the edge does not count as overlap, so the location comes out null.
        vm.load()
        // showDay waits for the schedule again before the new state is read.
        showDay(1)
        assertEquals("7:30 AM–7:45 AM ESCORT Bus to room [Falcon, Otter] null [0, 1, 2]", rows()[1]!![0])
    }
}
