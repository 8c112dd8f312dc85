package com.solribex.sped

import com.solribex.sped.schedule.ScheduleRow

/**
 * Top-level navigation targets. [Propose] carries the schedule row the
 * proposal is made for.
 */
sealed interface AppScreen {
    data object Talk : AppScreen
    data object Schedule : AppScreen
    data object NotificationSettings : AppScreen
    /**
     * Propose is a data class, so two screens for equal rows compare equal.
     */
    data class Propose(val row: ScheduleRow) : AppScreen
}
