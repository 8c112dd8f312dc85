package com.solribex.sped.data

/**
 * Canonical assignment type identifiers, kept as plain [String] values.
 *
 * [DUTY]       — Duty coverage.
 * [IN_ROOM]    — In-room assignment.
 * [LUNCH]      — Lunch block.
 * [ESCORT]     — Student escort.
 * [EVENT]      — Event.
 * [OFF_SHIFT]  — Off shift.
 * [UNASSIGNED] — No assignment for this block.
 */
object AssignmentType {
    /**
     * Each value equals its constant's name, so these strings are the stored identifiers; renaming
     * a value changes what other code sees and compares.
     */
    const val DUTY       = "DUTY"
    const val IN_ROOM    = "IN_ROOM"
    const val LUNCH      = "LUNCH"
    const val ESCORT     = "ESCORT"
    const val EVENT      = "EVENT"
    const val OFF_SHIFT  = "OFF_SHIFT"
    const val UNASSIGNED = "UNASSIGNED"
}
