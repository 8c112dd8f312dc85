/*
 * Adapts a no-argument callback to trigger the schedule view model's load.
 */
package com.solribex.sped

import com.solribex.sped.schedule.ScheduleViewModel

internal class ScheduleLoadAction(
    private val viewModel: ScheduleViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.load()
    }
}
