/*
 * Value type for one schedule entry: weekday, time range, students, nullable location and title,
 * lock flag and slot indexes.
 */
package com.solribex.sped.schedule

data class ScheduleRow(
    val dayOfWeek: Int,
    val timeRange: String,
    val assignmentType: String,
    val studentNames: List<String>,
    val location: String?,
    val title: String?,
    val locked: Boolean,
    val scheduleVersionId: String,
    val staffId: String,
    val slotIndexes: List<Int>
)
