/*
 * Adapts a no-argument callback to start recording on the talk view model.
 */
package com.solribex.sped

import com.solribex.sped.talk.TalkViewModel

internal class TalkStartRecordingAction(
    private val viewModel: TalkViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.startRecording()
    }
}
