package com.solribex.sped.data

import kotlinx.serialization.Serializable

// ─────────────────────────────────────────────────────────────────────────
// Block Color
// ─────────────────────────────────────────────────────────────────────────

/**
 * Background / foreground colour strings for a single block.
 */
@Serializable
data class BlockColor(val bg: String, val fg: String)
