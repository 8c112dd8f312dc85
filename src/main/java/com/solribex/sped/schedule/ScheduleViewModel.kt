/*
 * Builds the signed-in staff member's schedule for the owner's active version and publishes it as
 * a ScheduleUiState through a StateFlow. load() reads the owner and staff ids from the session
 * store, then fetches settings, the staff member's blocks, student assignments, codenames and IEP
 * requirements from the repository. It groups blocks by day and passes each day to
 * mergeContiguous, which joins runs of matching adjacent slots into rows. For ESCORT rows,
 * mergeContiguous calls locationFor to get a location. The state moves from Loading to either
 * Loaded or Error.
 */
package com.solribex.sped.schedule

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solribex.sped.data.DEFAULT_BLOCK_COLORS
import com.solribex.sped.data.IepRequirementRow
import com.solribex.sped.data.ScheduleBlockRow
import com.solribex.sped.data.ScheduleRepository
import com.solribex.sped.data.SessionStore
import com.solribex.sped.domain.formatTime
import com.solribex.sped.domain.rangesOverlap
import com.solribex.sped.domain.slotToMinutes
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class ScheduleViewModel(
    private val repository: ScheduleRepository,
    private val sessionStore: SessionStore,
) : ViewModel() {

    /**
     * Only load() writes this, and it resets it to Loading at the start of each call, so repeated
     * calls restart the whole fetch.
     */
    private val _state = MutableStateFlow<ScheduleUiState>(ScheduleUiState.Loading)
    val state: StateFlow<ScheduleUiState> = _state

    fun load() {
        viewModelScope.launch {
            _state.value = ScheduleUiState.Loading
            try {
                // first() reads the current session value once, so a later sign-in or sign-out
                // does not trigger a reload.
                val ownerId = sessionStore.ownerId.first()
                val staffId = sessionStore.staffId.first()
                if (ownerId == null || staffId == null) {
                    _state.value = ScheduleUiState.Error("Not signed in.")
                    return@launch
                }

                // Having no active version is treated as an empty schedule, not an error.
                val version = repository.activeVersion(ownerId)
                if (version == null) {
                    _state.value = ScheduleUiState.Loaded(emptyMap())
                    return@launch
                }

                val settings = repository.settingsFor(ownerId)
                // The owner's saved day start takes precedence over the version's day start, which
                // is used only when there are no settings or the value is null.
                val dayStart = settings?.dayStartMinutes ?: version.dayStartMinutes
                val overrides = settings?.blockColors ?: emptyMap()
                // Map plus keeps the right-hand value when a key appears in both maps, so each
                // override replaces the default color for its key.
                val colors = DEFAULT_BLOCK_COLORS + overrides

                val blocks = repository.myBlocks(version.id, staffId)
                val blockIds = blocks.map { it.id }
                val assignments = repository.studentsFor(blockIds)
                // This maps each block id to its student ids. Blocks with no assignments have no
                // entry, which is why the readers use orEmpty().
                val studentsByBlock = assignments.groupBy({ it.scheduleBlockId }, { it.studentId })

                // distinct() ensures that a student assigned to several blocks is looked up only
                // once.
                val studentIds = assignments.map { it.studentId }.distinct()
                val codenames = repository.studentCodenames(studentIds)
                val iepRequirements = repository.iepRequirementsFor(studentIds)

                // Sorting each day by slotIndex is required because mergeContiguous only compares
                // neighbouring entries.
                val days = blocks.groupBy { it.dayOfWeek }
                    .mapValues { (_, rows) ->
                        mergeContiguous(
                            rows.sortedBy { it.slotIndex },
                            dayStart,
                            studentsByBlock,
                            codenames,
                            iepRequirements,
                        )
                    }
                _state.value = ScheduleUiState.Loaded(days, colors)
            } catch (e: Exception) {
                // Any failure in the chain becomes an Error that carries the exception message, or
                // this fallback text when the message is null.
                _state.value = ScheduleUiState.Error(e.message ?: "Could not load your schedule.")
            }
        }
    }

    /**
     * Expects one day's blocks sorted by slotIndex. Each row takes its locked, version, staff and
     * title values from the first block of its run, so later blocks in the run do not affect them.
     */
    private fun mergeContiguous(
        sorted: List<ScheduleBlockRow>,
        dayStartMinutes: Int,
        studentsByBlock: Map<String, List<String>>,
        codenames: Map<String, String>,
        iepRequirements: List<IepRequirementRow>,
    ): List<ScheduleRow> = buildList {
        var i = 0
        while (i < sorted.size) {
            val first = sorted[i]
            var j = i
            // A run grows while the next block is the very next slot and has the same type, title
            // and student set. Sets are compared, so student order and duplicates don't split a
            // run. For example, slots 3, 4 and 5 become one row with slotIndexes [3, 4, 5].
            while (j + 1 < sorted.size &&
                sorted[j + 1].slotIndex == sorted[j].slotIndex + 1 &&
                sorted[j + 1].assignmentType == first.assignmentType &&
                sorted[j + 1].title == first.title &&
                studentsByBlock[sorted[j + 1].id].orEmpty().toSet() == studentsByBlock[first.id].orEmpty().toSet()
            ) {
                j++
            }
            val last = sorted[j]
            val startMin = slotToMinutes(first.slotIndex, dayStartMinutes)
            // A slot spans five minutes, so the run ends five minutes after its last slot starts.
            val endMin = slotToMinutes(last.slotIndex, dayStartMinutes) + 5
            // Students without a codename are dropped from studentNames by mapNotNull, but they
            // are still used for the location lookup.
            val studentIds = studentsByBlock[first.id].orEmpty()
            add(
                ScheduleRow(
                    dayOfWeek = first.dayOfWeek,
                    timeRange = "${formatTime(startMin)}–${formatTime(endMin)}",
                    assignmentType = first.assignmentType,
                    studentNames = studentIds.mapNotNull { codenames[it] },
                    location = if (first.assignmentType == "ESCORT") {
                        // Only ESCORT rows look up a location, and the lookup uses the merged
                        // run's full start and end minutes. All other types get null.
                        locationFor(studentIds, first.dayOfWeek, startMin, endMin, iepRequirements)
                    } else null,
                    title = first.title,
                    locked = first.locked,
                    scheduleVersionId = first.scheduleVersionId,
                    staffId = first.staffId,
                    slotIndexes = (first.slotIndex..last.slotIndex).toList(),
                )
            )
            // The next run starts right after this one ends, so every block lands in exactly one
            // row.
            i = j + 1
        }
    }

    /**
     * The location of the first IEP requirement, taking students in order, that applies on this day
     * and overlaps this time range.
     */
    private fun locationFor(
        studentIds: List<String>,
        dayOfWeek: Int,
        startMin: Int,
        endMin: Int,
        iepRequirements: List<IepRequirementRow>,
    ): String? = studentIds.firstNotNullOfOrNull { studentId ->
        iepRequirements.firstOrNull { req ->
            req.studentId == studentId &&
                req.daysMask and (1 shl (dayOfWeek - 1)) != 0 &&
                rangesOverlap(req.startMinutes, req.endMinutes, startMin, endMin)
        }
    }?.location
}
