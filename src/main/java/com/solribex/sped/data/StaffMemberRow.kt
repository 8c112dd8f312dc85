/*
 * Reads only a staff member's ptt_access value, which may be absent.
 */
package com.solribex.sped.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StaffMemberRow(@SerialName("ptt_access") val pttAccess: String? = null)
