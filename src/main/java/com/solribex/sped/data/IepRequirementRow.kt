package com.solribex.sped.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// A structured IEP service requirement for one student at a given location.
// `daysMask` is a bitmask of the days the requirement applies to; `startMinutes` /
// `endMinutes` are the service window as minutes of the day.
@Serializable
data class IepRequirementRow(
    val id: String,
    @SerialName("student_id") val studentId: String,
    val location: String,
    @SerialName("days_mask") val daysMask: Int,
    @SerialName("start_minutes") val startMinutes: Int,
    @SerialName("end_minutes") val endMinutes: Int,
)
