/*
 * Reads a student's id and codename from a JSON row.
 */
package com.solribex.sped.data

import kotlinx.serialization.Serializable

@Serializable
data class StudentRow(val id: String, val codename: String)
