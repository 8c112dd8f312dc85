/*
 * Serializable row linking an owner and a user with a role string, mapping snake_case keys to
 * camelCase properties.
 */
package com.solribex.sped.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because staffId defaults to null, input without a "staff_id" key still decodes.
 */
@Serializable
data class ClassroomMemberRow(
    @SerialName("owner_id") val ownerId: String,
    @SerialName("user_id") val userId: String,
    val role: String,
    @SerialName("staff_id") val staffId: String? = null,
)
