/*
 * Sealed, so a when over it must cover Loading, Loaded (rows keyed by weekday, colors defaulting
 * to DEFAULT_BLOCK_COLORS) and Error.
 */
package com.solribex.sped.schedule

import com.solribex.sped.data.BlockColor
import com.solribex.sped.data.DEFAULT_BLOCK_COLORS

sealed interface ScheduleUiState {
    data object Loading : ScheduleUiState
    data class Loaded(
        val rowsByDay: Map<Int, List<ScheduleRow>>,
        val blockColors: Map<String, BlockColor> = DEFAULT_BLOCK_COLORS
    ) : ScheduleUiState
    data class Error(val message: String) : ScheduleUiState
}
