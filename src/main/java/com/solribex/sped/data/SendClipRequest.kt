package com.solribex.sped.data

import kotlinx.serialization.Serializable

/**
 * Serialized as an object with one clipId field; visible only within this file.
 */
@Serializable
private data class SendClipRequest(val clipId: String)
