/*
 * Renders one of four screens chosen by the current value of screenState, and navigates by writing
 * that same state from screen callbacks. Schedule, Propose and NotificationSettings get their view
 * models from the shared factory and collect their state flows. Talk instead uses the
 * talkViewModel and talkState handed in by the caller. Schedule moves to Propose(row), and
 * Propose's onDone moves back to Schedule.
 */
package com.solribex.sped

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewmodel.compose.viewModel

import com.solribex.sped.auth.biometricAvailable
import com.solribex.sped.proposal.ProposalViewModel
import com.solribex.sped.proposal.ProposeChangeScreen
import com.solribex.sped.schedule.ScheduleScreen
import com.solribex.sped.schedule.ScheduleViewModel
import com.solribex.sped.settings.NotificationSettingsScreen
import com.solribex.sped.settings.NotificationSettingsViewModel
import com.solribex.sped.talk.TalkScreen
import com.solribex.sped.talk.TalkState
import com.solribex.sped.talk.TalkViewModel

/**
 * Screen-dispatch body of the signed-in app: shows the screen currently held in [screenState].
 */
internal class SignedInAppScreenContent(
    private val factory: AppViewModelFactory,
    private val canProposeChanges: Boolean,
    private val activity: FragmentActivity,
    private val onEnterTalk: () -> Unit,
    private val talkViewModel: TalkViewModel,
    private val screenState: MutableState<AppScreen>,
    private val talkState: State<TalkState>,
) {

    /**
     * Because screenState.value is read during composition, any assignment to it from a callback
     * below triggers recomposition into the new branch.
     */
    @Composable
    operator fun invoke() {
        // Binding the value to s lets the Propose branch smart-cast and read s.row.
        when (val s = screenState.value) {
            AppScreen.Schedule -> {
                // viewModel returns the instance already stored for this type in the current
                // owner, so the factory creates it only the first time the branch is shown.
                val vm: ScheduleViewModel = viewModel(factory = factory)
                val scheduleState by vm.state.collectAsState()
                // Row clicks open Propose for the clicked row only when canProposeChanges is true;
                // otherwise null is passed instead of a handler.
                ScheduleScreen(
                    state = scheduleState,
                    onLoad = ScheduleLoadAction(vm),
                    onRowClick = if (canProposeChanges) {
                        { row -> screenState.value = AppScreen.Propose(row) }
                    } else null,
                )
            }
            is AppScreen.Propose -> {
                // The proposal model outlives this branch, so onDone calls reset() first;
                // otherwise the next proposal would open showing the previous submission's result.
                val vm: ProposalViewModel = viewModel(factory = factory)
                val proposalState by vm.state.collectAsState()
                // onSubmit uses s.row from the screen value, so the submission always targets the
                // row that opened this screen.
                ProposeChangeScreen(
                    row = s.row,
                    state = proposalState,
                    onSubmit = { assignmentType, note ->
                        vm.submit(row = s.row, newAssignmentType = assignmentType, note = note)
                    },
                    onDone = {
                        vm.reset()
                        screenState.value = AppScreen.Schedule
                    },
                )
            }
            AppScreen.NotificationSettings -> {
                val vm: NotificationSettingsViewModel = viewModel(factory = factory)
                val prefs by vm.prefs.collectAsState()
                // The biometric flag is collected as its own flow alongside prefs, so a change to
                // either recomposes this screen.
                val biometricEnabled by vm.biometricEnabled.collectAsState()
                // biometricAvailable(activity) is re-evaluated on every recomposition of this
                // branch rather than cached.
                NotificationSettingsScreen(
                    prefs = prefs,
                    onAlertsEnabledChange = NotificationSetAlertsEnabledAction(vm),
                    onLeadMinutesChange = NotificationSetLeadMinutesAction(vm),
                    biometricAvailable = biometricAvailable(activity),
                    biometricEnabled = biometricEnabled,
                    onBiometricEnabledChange = NotificationSetBiometricEnabledAction(vm),
                )
            }
            AppScreen.Talk -> {
                // Keyed on Unit, the effect runs onEnterTalk once each time Talk enters
                // composition, not on later recompositions; leaving Talk and returning runs it
                // again.
                LaunchedEffect(Unit, block = EnterTalkEffect(onEnterTalk))
                TalkScreen(
                    state = talkState.value,
                    onSelectChannel = TalkSelectChannelAction(talkViewModel),
                    onStartRecording = TalkStartRecordingAction(talkViewModel),
                    onStartBroadcast = TalkStartBroadcastAction(talkViewModel),
                    onStopRecording = TalkStopRecordingAction(talkViewModel),
                )
            }
        }
    }
}
