package com.solribex.sped.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Outbound row for a proposed schedule change, holding one [BlockWrite] per slot. */
@Serializable
data class ScheduleProposalInsert(
    @SerialName("owner_id") val ownerId: String,
    @SerialName("schedule_version_id") val scheduleVersionId: String,
    @SerialName("proposed_by") val proposedBy: String,
    @SerialName("day_of_week") val dayOfWeek: Int,
    val reason: String,
    val rows: List<BlockWrite>,
)
