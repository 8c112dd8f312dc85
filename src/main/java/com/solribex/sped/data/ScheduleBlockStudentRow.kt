/*
 * Pairs a schedule block id with a student id, using snake_case JSON keys.
 */
package com.solribex.sped.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ScheduleBlockStudentRow(
    @SerialName("schedule_block_id") val scheduleBlockId: String,
    @SerialName("student_id") val studentId: String,
)
