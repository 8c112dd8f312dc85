/*
 * Four screen states for a proposal request: idle, sending, sent, or failed with a message.
 */
package com.solribex.sped.proposal

sealed interface ProposalUiState {
    data object Idle : ProposalUiState
    data object Submitting : ProposalUiState
    data object Submitted : ProposalUiState
    data class Error(val message: String) : ProposalUiState
}
