package com.solribex.sped.talk

/**
 * Immutable screen state; copy() produces updates, and selectedChannel should lie within the
 * channels pttAccess allows.
 */
data class TalkState(
    val channel1Name: String = "Channel 1",
    val channel2Name: String = "Channel 2",
    val pttAccess: String? = null,      // CH1, CH2, BOTH, or null
    val selectedChannel: Int? = null,   // null, 1 or 2
    val recording: Boolean = false,
    val sending: Boolean = false,
    val lastError: String? = null,
)
