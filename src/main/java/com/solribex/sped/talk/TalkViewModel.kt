/*
 * Drives the push-to-talk screen. It publishes a TalkState flow and, at creation, loads the
 * channel names and access and picks a channel. It records microphone clips with MediaRecorder and
 * uploads them through PttRepository. A press calls startRecording or startBroadcast, which keep
 * the recorder, the file and a broadcast flag in private fields. stopRecording must follow: it
 * takes those fields, ends the capture after a post-roll and calls send or sendBroadcast, both of
 * which delete the file afterwards.
 */
package com.solribex.sped.talk

import android.media.MediaRecorder
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solribex.sped.auth.AuthRepository
import com.solribex.sped.data.DevicePushTokenUpsert
import com.solribex.sped.data.NotificationPrefsStore
import com.solribex.sped.data.PttPrefsStore
import com.solribex.sped.data.PttRepository
import com.solribex.sped.data.SessionStore
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Passed to setMaxDuration in milliseconds: 30 * 1_000 = 30_000.
 */
const val MAX_RECORDING_SECONDS = 30

// Which PTT channels an access value grants.
internal fun allowedChannelsFor(access: String): Set<Int> = when (access) {
    "CH1" -> setOf(1)
    "CH2" -> setOf(2)
    "BOTH" -> setOf(1, 2)
    else -> emptySet()
}

class TalkViewModel(
    private val pttRepository: PttRepository,
    private val pttPrefsStore: PttPrefsStore,
    private val notificationPrefsStore: NotificationPrefsStore,
    private val sessionStore: SessionStore,
    private val authRepository: AuthRepository,
    private val cacheDir: File
) : ViewModel() {

    private val _state = MutableStateFlow(TalkState())
    val state: StateFlow<TalkState> = _state

    /**
     * Non-null only between a successful start and the matching stopRecording call.
     */
    private var recorder: MediaRecorder? = null
    private var recordingFile: File? = null
    /** True when the in-flight hold-to-talk is a broadcast rather than a single-channel clip. */
    private var recordingIsBroadcast: Boolean = false

    init {
        // Load the two channel names, the effective access for this staff_id, and the saved
        // channel preference; auto-select when access narrows it to one room (or it's saved).
        viewModelScope.launch {
            // Without both ids nothing is loaded, and the state keeps its defaults with no channel
            // selected.
            val ownerId = sessionStore.ownerId.first() ?: return@launch
            val staffId = sessionStore.staffId.first() ?: return@launch
            val settings = pttRepository.channelNames(ownerId)
            val access = pttRepository.accessFor(staffId)
            val allowed = allowedChannelsFor(access)
            val saved = pttPrefsStore.channel.first()
            // For example, saved 1 with access "BOTH" keeps 1. Saved 1 with access "CH2" falls
            // through to 2, because only one channel is allowed. Saved null with "BOTH" gives
            // null, so the user must choose.
            val initial = when {
                saved != null && saved in allowed -> saved
                allowed.size == 1 -> allowed.first()
                else -> null
            }
            _state.value = _state.value.copy(
                channel1Name = settings?.pttChannel1Name ?: "Channel 1",
                channel2Name = settings?.pttChannel2Name ?: "Channel 2",
                pttAccess = access,
                selectedChannel = initial
            )
            // Re-push the device channel if it didn't validate (e.g. saved channel lost access).
            if (initial != saved) {
                // Also runs when initial is null, which clears the stored and server-side channel.
                pttPrefsStore.save(initial)
                pushChannelToServer(initial)
            }
        }
    }

    /** Switch the device's current channel — persist locally and push to the server. */
    fun selectChannel(channel: Int) {
        // Updates the UI at once. Saving and the server push follow asynchronously.
        _state.value = _state.value.copy(selectedChannel = channel)
        viewModelScope.launch {
            pttPrefsStore.save(channel)
            pushChannelToServer(channel)
        }
    }

    /**
     * Returns quietly if any id is missing. runCatching swallows token, preference or network
     * failures, so a failed push leaves no error in the state.
     */
    private suspend fun pushChannelToServer(channel: Int?) {
        val ownerId = sessionStore.ownerId.first() ?: return
        val staffId = sessionStore.staffId.first() ?: return
        val userId = authRepository.getCurrentUserId() ?: return
        runCatching {
            val fcmToken = FirebaseMessaging.getInstance().token.await()
            val prefs = notificationPrefsStore.prefs.first()
            pttRepository.setChannel(
                DevicePushTokenUpsert(
                    ownerId = ownerId,
                    userId = userId,
                    staffId = staffId,
                    fcmToken = fcmToken,
                    alertsEnabled = prefs.alertsEnabled,
                    alertLeadMinutes = prefs.alertLeadMinutes,
                    pttChannel = channel
                )
            )
        }
    }

    fun startRecording() = startRecordingInternal(broadcast = false)
    fun startBroadcast() = startRecordingInternal(broadcast = true)

    private fun startRecordingInternal(broadcast: Boolean) {
        // A single-channel clip needs a selected channel. A broadcast goes to both channels, so it
        // does not.
        if (!broadcast && _state.value.selectedChannel == null) return
        // The millisecond timestamp keeps each clip's cache file name distinct.
        val file = File(cacheDir, "ptt_${System.currentTimeMillis()}.m4a")
        // MediaRecorder requires this order: source, then format, then encoder and output, then
        // prepare before start.
        val mr = try {
            MediaRecorder().apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(file.absolutePath)
                setMaxDuration(MAX_RECORDING_SECONDS * 1_000)
                prepare()
                start()
            }
        } catch (e: RuntimeException) {
            _state.value = _state.value.copy(lastError = "Can't record — check microphone permission.")
            return
        }
        recorder = mr
        recordingFile = file
        recordingIsBroadcast = broadcast
        _state.value = _state.value.copy(recording = true)
    }

    /**
     * Clears the fields right away, so a second call returns at once and a new press can start
     * while this capture is still finishing.
     */
    fun stopRecording() {
        val mr = recorder ?: return
        val file = recordingFile
        val wasBroadcast = recordingIsBroadcast
        recorder = null
        recordingFile = null
        _state.value = _state.value.copy(recording = false)
        viewModelScope.launch {
            // Keep capturing for a beat after release so the last spoken word isn't clipped.
            delay(POST_ROLL_MS)
            // stop() throws if no valid audio was captured, for example after a very short press.
            // The failure is swallowed and the recorder is still released.
            runCatching { mr.stop() }
            mr.release()
            // The broadcast flag taken at start decides the target, not the current state.
            file?.let { if (wasBroadcast) sendBroadcast(it) else send(it) }
        }
    }

    fun send(file: File) {
        // The channel is read at send time, so a channel changed during the post-roll receives the
        // clip.
        val channel = _state.value.selectedChannel ?: return
        _state.value = _state.value.copy(sending = true)
        viewModelScope.launch {
            val ownerId = sessionStore.ownerId.first()
            val staffId = sessionStore.staffId.first()
            if (ownerId == null || staffId == null) {
                _state.value = _state.value.copy(sending = false, lastError = "Not signed in.")
                return@launch
            }
            // A failure only sets lastError; the file is deleted either way.
            runCatching { pttRepository.sendClip(ownerId, channel, staffId, file.readBytes()) }
                .onFailure { _state.value = _state.value.copy(lastError = it.message ?: "Could not send clip.") }
            file.delete()
            _state.value = _state.value.copy(sending = false)
        }
    }

    /**
     * Sends the same bytes to channel 1 and then to channel 2. A failure on one does not stop the
     * other. Only the last failure's message reaches lastError.
     */
    fun sendBroadcast(file: File) {
        _state.value = _state.value.copy(sending = true)
        viewModelScope.launch {
            val ownerId = sessionStore.ownerId.first()
            val staffId = sessionStore.staffId.first()
            if (ownerId == null || staffId == null) {
                _state.value = _state.value.copy(sending = false, lastError = "Not signed in.")
                return@launch
            }
            val bytes = file.readBytes()
            var lastError: Throwable? = null
            for (channel in 1..2) {
                runCatching { pttRepository.sendClip(ownerId, channel, staffId, bytes) }
                    .onFailure { lastError = it }
            }
            lastError?.let { _state.value = _state.value.copy(lastError = it.message ?: "Could not broadcast clip.") }
            file.delete()
            _state.value = _state.value.copy(sending = false)
        }
    }

    companion object {
        /** Extra capture time after release so the last spoken word isn't clipped — see stopRecording(). */
        private const val POST_ROLL_MS = 1_000L
    }
}
