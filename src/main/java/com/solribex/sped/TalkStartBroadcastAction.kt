/*
 * Adapts a no-argument callback to start broadcasting on the talk view model.
 */
package com.solribex.sped

import com.solribex.sped.talk.TalkViewModel

internal class TalkStartBroadcastAction(
    private val viewModel: TalkViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.startBroadcast()
    }
}
