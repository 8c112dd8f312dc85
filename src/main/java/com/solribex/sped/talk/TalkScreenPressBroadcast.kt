/*
 * Runs one hold-to-broadcast press. On press-down it calls buzz, plays a short beep and starts the
 * broadcast. It then suspends until the press ends, and calls buzz and plays a second beep before
 * stopping.
 */
package com.solribex.sped.talk

import android.media.ToneGenerator
import android.os.Vibrator

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset

internal class TalkScreenPressBroadcast(
    private val toneGenerator: ToneGenerator,
    private val onStartBroadcast: () -> Unit,
    private val onStopRecording: () -> Unit,
    private val vibrator: Vibrator?,
) : suspend (PressGestureScope, Offset) -> Unit {
    override suspend fun invoke(scope: PressGestureScope, offset: Offset) {
        buzz(vibrator)
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 100)
        onStartBroadcast()
        // The Boolean result is ignored, so the stop steps run whether the press was released or
        // cancelled.
        scope.tryAwaitRelease()
        buzz(vibrator)
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2, 100)
        onStopRecording()
    }
}
