package com.solribex.sped

import android.content.Context

import androidx.compose.runtime.MutableState

import com.solribex.sped.network.AppUpdateInstaller

/**
 * Downloads and installs update [version], then records the outcome in the given states.
 */
internal class SignedInAppUpdateTask(
    private val context: Context,
    private val version: String,
    private val newVersion: MutableState<String?>,
    private val installError: MutableState<String?>,
    private val installingUpdate: MutableState<Boolean>,
) {

    /**
     * Failures are caught rather than thrown, and installingUpdate is cleared on both success and
     * failure.
     */
    suspend fun run() {
        val outcome = runCatching { AppUpdateInstaller.downloadAndInstall(context, version) }
        // Clearing newVersion only on success keeps the update offer visible after a failed
        // install so it can be retried.
        if (outcome.isSuccess) newVersion.value = null
        outcome.exceptionOrNull()?.let {
            // Exceptions without a message fall back to a fixed user-facing text.
            installError.value = it.message ?: "Couldn't download the update."
        }
        installingUpdate.value = false
    }
}
