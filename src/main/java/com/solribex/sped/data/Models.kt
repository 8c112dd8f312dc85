package com.solribex.sped.data

// Default block colors, keyed by block type.
val DEFAULT_BLOCK_COLORS: Map<String, BlockColor> = mapOf(
    "IN_ROOM" to BlockColor("#e8f1f0", "#16413c"),
    "ESCORT" to BlockColor("#cfe4ea", "#10323d"),
    "LUNCH" to BlockColor("#f6ecd7", "#5a4413"),
    "DUTY" to BlockColor("#e6e0ef", "#3d3157"),
    "OFF_SHIFT" to BlockColor("#f0f2f2", "#93a1a4"),
    "UNASSIGNED" to BlockColor("#fbe3dc", "#7d2413"),
    "EVENT" to BlockColor("#d9e8fb", "#17395e"),
)
