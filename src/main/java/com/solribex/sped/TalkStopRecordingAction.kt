/*
 * Adapts a no-argument callback to stop recording on the talk view model.
 */
package com.solribex.sped

import com.solribex.sped.talk.TalkViewModel

internal class TalkStopRecordingAction(
    private val viewModel: TalkViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.stopRecording()
    }
}
