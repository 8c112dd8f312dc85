package com.solribex.sped.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The proposed assignment of one slot. */
@Serializable
data class BlockWrite(
    @SerialName("schedule_version_id") val scheduleVersionId: String,
    @SerialName("day_of_week") val dayOfWeek: Int,
    @SerialName("period_slot") val periodSlot: Int,
    @SerialName("staff_id") val staffId: String,
    @SerialName("assignment_type") val assignmentType: String,
    @SerialName("service_type_ids") val serviceTypeIds: List<String>,
)
