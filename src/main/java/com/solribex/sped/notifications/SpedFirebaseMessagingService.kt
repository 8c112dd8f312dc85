/*
 * Turns incoming push messages into either played audio or a visible alert. A data message whose
 * type is ptt_clip has its clip downloaded, written to the cache directory and played. Every other
 * message becomes a high-importance notification, with default text where the notification block
 * is missing. A new push token is sent to the schedule backend together with the stored alert
 * preferences. Background work runs on an IO coroutine scope owned by the service, and the stores
 * and repositories are built lazily on first use.
 */
package com.solribex.sped.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.MediaPlayer
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import com.solribex.sped.R
import com.solribex.sped.auth.AuthRepository
import com.solribex.sped.data.DevicePushTokenUpsert
import com.solribex.sped.data.NotificationPrefsStore
import com.solribex.sped.data.PttRepository
import com.solribex.sped.data.ScheduleRepository
import com.solribex.sped.data.SessionStore
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class SpedFirebaseMessagingService : FirebaseMessagingService() {

    private val scope = CoroutineScope(Dispatchers.IO)

    private val sessionStore by lazy { SessionStore(applicationContext) }
    private val notificationPrefsStore by lazy { NotificationPrefsStore(applicationContext) }
    private val authRepository by lazy { AuthRepository() }
    private val scheduleRepository by lazy { ScheduleRepository() }
    private val pttRepository by lazy { PttRepository() }

    override fun onNewToken(token: String) {
        scope.launch {
            // first() reads only the currently stored value; a missing owner, staff or user id
            // ends the job quietly without registering the token.
            val ownerId = sessionStore.ownerId.first() ?: return@launch
            val staffId = sessionStore.staffId.first() ?: return@launch
            val userId = authRepository.getCurrentUserId() ?: return@launch
            // A failure while reading the preferences or registering the token is swallowed by
            // runCatching, and nothing here retries.
            runCatching {
                val prefs = notificationPrefsStore.prefs.first()
                scheduleRepository.registerDeviceToken(
                    DevicePushTokenUpsert(
                        ownerId = ownerId,
                        userId = userId,
                        staffId = staffId,
                        fcmToken = token,
                        alertsEnabled = prefs.alertsEnabled,
                        alertLeadMinutes = prefs.alertLeadMinutes,
                    )
                )
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // Only a data payload with this exact type takes the audio path; nothing else is shown for
        // such a message.
        if (data["type"] == "ptt_clip") {
            handlePttClip(data)
            return
        }

        val title = message.notification?.title ?: "Upcoming escort"
        val body = message.notification?.body ?: "An escort is starting soon."
        showNotification(title, body)
    }

    /**
     * Handles an incoming PTT audio clip payload.
     * Downloads the .m4a clip, writes it to a temp file, and plays it via MediaPlayer.
     * A PARTIAL_WAKE_LOCK keeps the CPU active long enough to complete the download.
     */
    private fun handlePttClip(data: Map<String, String>) {
        val storagePath = data["storagePath"] ?: return
        // Acquire a short wake lock so the CPU stays on through the async download+play
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        val wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sped:ptt_clip")
        // The timeout bounds how long the CPU is held if the job never reaches its own release.
        wakeLock.acquire(15_000L)  // auto-release after 15 s regardless

        scope.launch {
            runCatching {
                val bytes = pttRepository.downloadClip(storagePath)
                // The millisecond timestamp gives each incoming clip its own cache file name.
                val tmpFile = File(cacheDir, "ptt_incoming_${System.currentTimeMillis()}.m4a")
                tmpFile.writeBytes(bytes)
                MediaPlayer().apply {
                    // The player and temp file are freed on completion, or at once if the clip
                    // can't be played.
                    try {
                        setDataSource(tmpFile.absolutePath)
                        setOnCompletionListener {
                            release()
                            tmpFile.delete()
                        }
                        // prepare() blocks on the IO thread, while start() returns as soon as
                        // playback begins, so the job reaches the wake lock release while audio
                        // may still be playing.
                        prepare()
                        start()
                    } catch (e: Exception) {
                        release()
                        tmpFile.delete()
                        // The rethrown error is caught by the outer runCatching, so the wake lock
                        // release below still runs.
                        throw e
                    }
                }
            }
            // The isHeld check covers the case where the 15-second timeout has already released
            // the lock, since releasing a lock that is not held throws.
            if (wakeLock.isHeld) wakeLock.release()
        }
    }

    private fun showNotification(title: String, body: String) {
        val channelId = getString(R.string.escort_alert_channel_id)
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // This runs on every notification. Registering an existing channel id again does not reset
        // the importance the channel already has.
        manager.createNotificationChannel(
            NotificationChannel(
                channelId,
                getString(R.string.escort_alert_channel_name),
                NotificationManager.IMPORTANCE_HIGH,
            )
        )

        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .build()

        // A millisecond timestamp cut down to Int gives each notification a different id, so a new
        // alert does not replace an earlier one.
        manager.notify(System.currentTimeMillis().toInt(), notification)
    }
}
