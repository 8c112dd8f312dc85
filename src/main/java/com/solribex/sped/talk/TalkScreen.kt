/*
 * Renders the push-to-talk screen from a TalkState and hands every action back through callbacks.
 * Channel chips call onSelectChannel. A hold on the round target or on the both-channels card
 * starts recording or broadcasting, and each hold ends with onStopRecording. The channels offered
 * come from allowedChannelsFor applied to pttAccess, with a missing access passed as NONE. A
 * ToneGenerator and the system Vibrator are kept across recompositions and handed to both press
 * handlers. The recording colour, the sending row and the error line all follow TalkState, not
 * local state.
 */
package com.solribex.sped.talk

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** A 40 ms haptic tick marking the start and end of a hold. */
internal fun buzz(vibrator: Vibrator?) {
    // A null vibrator makes this a no-op.
    vibrator?.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE))
}

/**
 * Push-to-talk: pick a channel, then hold the round button to record a clip; releasing stops
 * and sends it. With access to both channels a second target broadcasts to both.
 */
@Composable
fun TalkScreen(
    state: TalkState,
    onSelectChannel: (Int) -> Unit,
    onStartRecording: () -> Unit,
    onStartBroadcast: () -> Unit,
    onStopRecording: () -> Unit,
) {
    val context = LocalContext.current
    // One generator for the screen's lifetime, released when the screen leaves composition.
    val toneGenerator = remember { ToneGenerator(AudioManager.STREAM_MUSIC, 80) }
    DisposableEffect(toneGenerator) { ToneGeneratorReleaser(toneGenerator) }
    val vibrator: Vibrator? = remember { context.getSystemService(Vibrator::class.java) }
    // A null pttAccess is passed as "NONE", and whatever allowedChannelsFor returns then decides
    // the chips, the prompt and whether the broadcast card appears.
    val allowed = allowedChannelsFor(state.pttAccess ?: "NONE")

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
    ) {
        Text(
            "Talk",
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.padding(bottom = 16.dp),
        )
        Text("Channel", style = MaterialTheme.typography.labelLarge)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The label shows channel1Name for channel 1 and channel2Name for any other allowed
            // number.
            for (ch in allowed) {
                FilterChip(
                    selected = state.selectedChannel == ch,
                    onClick = { onSelectChannel(ch) },
                    label = { Text(if (ch == 1) state.channel1Name else state.channel2Name) },
                )
            }
        }
        // The prompt shows only while nothing is selected and at least one channel is allowed.
        // With no channels allowed, the screen shows neither chips nor this prompt.
        if (state.selectedChannel == null && allowed.isNotEmpty()) {
            Text(
                "Choose a channel to talk on.",
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = 8.dp),
            )
        }

        // Without a selected channel the target is greyed out and has no gesture.
        val talkModifier = Modifier
            .padding(vertical = 24.dp)
            .size(160.dp)
            .clip(CircleShape)
            .align(Alignment.CenterHorizontally)
        if (state.selectedChannel != null) {
            Box(
                modifier = talkModifier
                    .background(
                        if (state.recording) {
                            // While state.recording is true, the circle takes the error colour and
                            // its label reads "Recording…". Both come from TalkState rather than
                            // from the press itself.
                            MaterialTheme.colorScheme.error
                        } else {
                            MaterialTheme.colorScheme.primary
                        },
                    )
                    .pointerInput(state.selectedChannel) {
                        // pointerInput is keyed on selectedChannel, so the press handler is
                        // rebuilt only when the channel changes.
                        detectTapGestures(
                            onPress = TalkScreenPressRecording(
                                toneGenerator,
                                onStartRecording,
                                onStopRecording,
                                vibrator,
                            ),
                        )
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    if (state.recording) "Recording…" else "Hold to talk",
                    color = if (state.recording) {
                        MaterialTheme.colorScheme.onError
                    } else {
                        MaterialTheme.colorScheme.onPrimary
                    },
                )
            }
        } else {
            Box(
                modifier = talkModifier.background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "Hold to talk",
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.38f),
                )
            }
        }

        // The broadcast card appears only when both channel 1 and channel 2 are allowed, and it
        // responds even when no channel is selected.
        if (1 in allowed && 2 in allowed) {
            OutlinedCard(
                modifier = Modifier
                    .fillMaxWidth()
                    .pointerInput(Unit) {
                        // Keyed on Unit, so this handler is built once and kept while the card
                        // stays shown. It pairs onStartBroadcast with the same onStopRecording
                        // that the round target uses.
                        detectTapGestures(
                            onPress = TalkScreenPressBroadcast(
                                toneGenerator,
                                onStartBroadcast,
                                onStopRecording,
                                vibrator,
                            ),
                        )
                    },
            ) {
                Text("Hold to broadcast to both", modifier = Modifier.padding(16.dp))
            }
        }
        // sending and lastError are checked separately, so the spinner row and an error line can
        // show at the same time.
        if (state.sending) {
            Row(
                modifier = Modifier.padding(top = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    strokeWidth = 2.dp,
                )
                Text("Sending…", modifier = Modifier.padding(start = 8.dp))
            }
        }
        if (state.lastError != null) {
            Text(
                state.lastError,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.padding(top = 16.dp),
            )
        }
    }
}
