package com.solribex.sped.data

/** Who may transmit on a channel. */
object PttAccess {
    /**
     * These strings are compared by value, so spelling and case must match the stored data.
     */
    const val CH1 = "CH1"
    const val CH2 = "CH2"
    const val BOTH = "BOTH"
    const val NONE = "NONE"
}
