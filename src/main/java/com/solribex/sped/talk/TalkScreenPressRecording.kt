/*
 * Runs one hold-to-talk press. On press-down it calls buzz, plays a short beep and starts
 * recording. It suspends until the press ends, then calls buzz and plays a different beep before
 * stopping.
 */
package com.solribex.sped.talk

import android.media.ToneGenerator
import android.os.Vibrator

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset

internal class TalkScreenPressRecording(
    private val toneGenerator: ToneGenerator,
    private val onStartRecording: () -> Unit,
    private val onStopRecording: () -> Unit,
    private val vibrator: Vibrator?,
) : suspend (PressGestureScope, Offset) -> Unit {
    override suspend fun invoke(scope: PressGestureScope, offset: Offset) {
        buzz(vibrator)
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 100)
        onStartRecording()
        // Whether the press ends by release or by cancel, the stop steps that follow still run.
        scope.tryAwaitRelease()
        buzz(vibrator)
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2, 100)
        onStopRecording()
    }
}
