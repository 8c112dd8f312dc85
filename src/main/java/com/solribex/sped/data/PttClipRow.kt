package com.solribex.sped.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Row shape for a PTT clip. */
@Serializable
data class PttClipRow(
    val id: String,
    @SerialName("owner_id") val ownerId: String,
    val channel: Int,
    @SerialName("sender_staff_id") val senderStaffId: String,
    @SerialName("storage_path") val storagePath: String,
)
