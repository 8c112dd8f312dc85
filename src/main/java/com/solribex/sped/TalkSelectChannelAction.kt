/*
 * Forwards the chosen channel number unchanged to the talk view model's selection.
 */
package com.solribex.sped

import com.solribex.sped.talk.TalkViewModel

internal class TalkSelectChannelAction(
    private val viewModel: TalkViewModel,
) : (Int) -> Unit {
    override fun invoke(channel: Int) {
        viewModel.selectChannel(channel)
    }
}
