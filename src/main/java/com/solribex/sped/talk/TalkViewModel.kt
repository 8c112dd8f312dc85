package com.solribex.sped.talk

/**
 * Upper limit on a single recording's length, in seconds.
 */
const val MAX_RECORDING_SECONDS = 30

/**
 * Extra milliseconds kept after stop so the last words are not cut.
 */
private const val RECORDING_TAIL_MS = 1000L

// Which PTT channels an access value grants.
internal fun allowedChannelsFor(access: String): Set<Int> = when (access) {
    "CH1" -> setOf(1)
    "CH2" -> setOf(2)
    "BOTH" -> setOf(1, 2)
    else -> emptySet()
}
