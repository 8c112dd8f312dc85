package com.solribex.sped.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A classroom's settings: day start, block colour overrides and the two PTT channel names. */
@Serializable
data class SettingsRow(
    @SerialName("day_start_minutes") val dayStartMinutes: Int? = null,
    @SerialName("block_colors") val blockColors: Map<String, BlockColor>? = null,
    @SerialName("ptt_channel_1_name") val pttChannel1Name: String? = null,
    @SerialName("ptt_channel_2_name") val pttChannel2Name: String? = null,
)
