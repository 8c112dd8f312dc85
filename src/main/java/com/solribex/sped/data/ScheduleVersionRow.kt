/*
 * Reads a schedule version's id and the minute its day starts.
 */
package com.solribex.sped.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ScheduleVersionRow(
    val id: String,
    @SerialName("day_start_minutes") val dayStartMinutes: Int,
)
