package com.solribex.sped.data

import kotlinx.serialization.Serializable

/**
 * Serialized as an object with one clipId field.
 */
@Serializable
internal data class SendClipRequest(val clipId: String)
