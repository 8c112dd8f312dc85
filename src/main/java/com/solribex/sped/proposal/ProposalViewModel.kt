/*
 * Sends a request to change one schedule row's assignment type as a proposal and exposes its
 * progress as a state flow. submit sets Submitting, reads the owner and current user ids, builds a
 * write for each slot and ends in Submitted or Error. reset returns the state to Idle so another
 * request can start.
 */
package com.solribex.sped.proposal

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solribex.sped.auth.AuthRepository
import com.solribex.sped.data.BlockWrite
import com.solribex.sped.data.ScheduleProposalInsert
import com.solribex.sped.data.ScheduleRepository
import com.solribex.sped.data.SessionStore
import com.solribex.sped.schedule.ScheduleRow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class ProposalViewModel(
    private val repository: ScheduleRepository,
    private val authRepository: AuthRepository,
    private val sessionStore: SessionStore,
) : ViewModel() {

    private val _state = MutableStateFlow<ProposalUiState>(ProposalUiState.Idle)
    val state: StateFlow<ProposalUiState> = _state

    fun submit(row: ScheduleRow, newAssignmentType: String, note: String) {
        viewModelScope.launch {
            _state.value = ProposalUiState.Submitting
            try {
                // first() takes the first value the flow emits. A null here or a null user id
                // stops the request before anything is sent.
                val ownerId = sessionStore.ownerId.first()
                val staffUserId = authRepository.getCurrentUserId()
                if (ownerId == null || staffUserId == null) {
                    _state.value = ProposalUiState.Error("Not signed in.")
                    return@launch
                }
                // One block write per period slot the row covers.
                val rows = row.slotIndexes.map { slot ->
                    BlockWrite(
                        scheduleVersionId = row.scheduleVersionId,
                        dayOfWeek = row.dayOfWeek,
                        periodSlot = slot,
                        staffId = row.staffId,
                        assignmentType = newAssignmentType,
                        serviceTypeIds = emptyList(),
                    )
                }
                // For example, a row covering slots 2 and 3 yields two writes that share its
                // version, day and staff id, each with the new type and no service types.
                repository.submitProposal(
                    ScheduleProposalInsert(
                        ownerId = ownerId,
                        scheduleVersionId = row.scheduleVersionId,
                        proposedBy = staffUserId,
                        dayOfWeek = row.dayOfWeek,
                        reason = note,
                        rows = rows,
                    ),
                )
                _state.value = ProposalUiState.Submitted
            } catch (e: Exception) {
                // Failures from either id lookup or the submission end here, and a null message
                // falls back to generic text.
                _state.value = ProposalUiState.Error(e.message ?: "Could not submit that request.")
            }
        }
    }

    /**
     * The screen calls this to clear a Submitted or Error state.
     */
    fun reset() { _state.value = ProposalUiState.Idle }
}
