package com.solribex.sped.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One five-minute slot of a staff member's day in a schedule version. */
@Serializable
data class ScheduleBlockRow(
    val id: String,
    @SerialName("schedule_version_id") val scheduleVersionId: String,
    @SerialName("staff_id") val staffId: String,
    @SerialName("day_of_week") val dayOfWeek: Int,
    @SerialName("slot_index") val slotIndex: Int,
    @SerialName("assignment_type") val assignmentType: String,
    val title: String? = null,
    val locked: Boolean = false,
)
