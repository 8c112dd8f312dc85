/*
 * Releases the ToneGenerator when the owning DisposableEffect leaves composition or restarts.
 */
package com.solribex.sped.talk

import android.media.ToneGenerator

import androidx.compose.runtime.DisposableEffectResult

internal class ToneGeneratorReleaser(
    private val toneGenerator: ToneGenerator,
) : DisposableEffectResult {
    override fun dispose() {
        toneGenerator.release()
    }
}
