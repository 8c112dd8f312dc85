package com.solribex.sped.data

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized with snake_case keys via SerialName; defaults mean a token row needs only the four
 * ids and token, with alerts on, ten-minute lead. Those three are always encoded (the client's Json
 * leaves defaults out); a null ptt_channel stays out, so an upsert keeps the device's channel.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class DevicePushTokenUpsert(
    @SerialName("owner_id") val ownerId: String,
    @SerialName("user_id") val userId: String,
    @SerialName("staff_id") val staffId: String,
    @SerialName("fcm_token") val fcmToken: String,
    @EncodeDefault val platform: String = "android",
    @EncodeDefault @SerialName("alerts_enabled") val alertsEnabled: Boolean = true,
    @EncodeDefault @SerialName("alert_lead_minutes") val alertLeadMinutes: Int = 10,
    @SerialName("ptt_channel") val pttChannel: Int? = null,
)
