package com.solribex.sped.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Outbound row for inserting a PTT clip.
 */
@Serializable
data class PttClipInsert(
    @SerialName("owner_id") val ownerId: String,
    val channel: Int,
    @SerialName("sender_staff_id") val senderStaffId: String,
    @SerialName("storage_path") val storagePath: String,
)
