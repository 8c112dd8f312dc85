/*
 * Tests SpedFirebaseMessagingService directly, without an activity. escort_alert messages raise
 * notifications, ptt_clip messages download and play a stored clip, and new tokens register a
 * device row. The service is built once per test through Robolectric. Clip and token handling run
 * in the service's own coroutine scope, so awaitServiceWork waits for those jobs before the test
 * checks the cache file, the player or the table.
 */
package com.solribex.sped

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import com.solribex.sped.auth.AuthRepository
import com.solribex.sped.data.PttRepository
import com.solribex.sped.data.SessionStore
import com.solribex.sped.notifications.SpedFirebaseMessagingService
import com.solribex.sped.stubs.BackendStandIn
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.util.DataSource

class PushServiceTest : AppTest() {
    private val service by lazy { Robolectric.buildService(SpedFirebaseMessagingService::class.java).create().get() }
    private val manager get() = context.getSystemService(NotificationManager::class.java)!!
    private val notifications get() = shadowOf(manager)

    /**
     * Signs in through the repository, without any UI.
     */
    private fun signInParaOne() = runBlocking { AuthRepository().signIn("para1@school.test", "password123") }

    /** Waits until the work the service has started in the background has ended. */
    private fun awaitServiceWork() {
        // Reads the private field named scope by reflection, so renaming it in the service breaks
        // this helper; only the jobs present at this moment are awaited.
        val scope = service.javaClass.getDeclaredField("scope").apply { isAccessible = true }.get(service)
        val work = (scope as CoroutineScope).coroutineContext.job.children.toList()
        // Up to 1000 rounds of 10 ms, about ten seconds; on timeout it just returns and the later
        // assertions report the failure. Idling the main looper each round lets work that resumes
        // on the main thread go on.
        for (i in 0 until 1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (work.none { it.isActive }) return
            Thread.sleep(10)
        }
    }

    @Test
    fun escortAlertsShowOnTheirChannelWithTheirTextsOrTheDefaults() {
        val shown = listOf(RemoteMessage.Notification("Escort at 9:05", "Falcon to the speech room"), null).map {
            // cancelAll before each message lets single() see only that message's notification.
            manager.cancelAll()
            // The second pass has no notification payload, so the default title and text appear.
            service.onMessageReceived(RemoteMessage(mapOf("type" to "escort_alert"), it))
            notifications.allNotifications.single().run {
                listOf(channelId, extras.getString(Notification.EXTRA_TITLE), extras.getString(Notification.EXTRA_TEXT))
            }
        }
        assertEquals(
            listOf(
                listOf("escort_alerts", "Escort at 9:05", "Falcon to the speech room"),
                listOf("escort_alerts", "Upcoming escort", "An escort is starting soon."),
            ),
            shown,
        )
    }

    @Test
    fun aClipMessageDownloadsAndPlaysTheClipAndOneWithoutAPathDoesNothing() {
        val players = Collections.synchronizedList(mutableListOf<ShadowMediaPlayer>())
        // Every MediaPlayer source reports a 1000 ms length and no preparation delay, so the
        // shadow player can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        // Collects each player the service creates, from whatever thread creates it, hence the
        // synchronized list.
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        val clip = "m4a clip bytes".toByteArray()
        signInParaOne()
        // Uploads a clip as the signed-in para1 so that a real storage_path exists to put in the
        // message.
        runBlocking { PttRepository().sendClip("owner-1", 1, "staff-para1", clip) }
        val path = BackendStandIn.rows("ptt_clips").single().getValue("storage_path").jsonPrimitive.content

        // Without storagePath the message is ignored, and no wake lock is taken.
        service.onMessageReceived(RemoteMessage(mapOf("type" to "ptt_clip")))
        assertNull(ShadowPowerManager.getLatestWakeLock())
        service.onMessageReceived(RemoteMessage(mapOf("type" to "ptt_clip", "storagePath" to path)))
        awaitServiceWork()

        // The download lands in a cache file whose name starts with ptt_incoming_; exactly one
        // must exist, holding the uploaded bytes.
        val file = context.cacheDir.listFiles { f -> f.name.startsWith("ptt_incoming_") }!!.single()
        assertArrayEquals(clip, file.readBytes())
        val player = players.single()
        assertEquals(DataSource.toDataSource(file.absolutePath), player.dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, player.state)
        // Playing a clip raises no notification.
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun aNewTokenIsRegisteredWithAStoredSessionAndDroppedWithout() {
        // A client auth session alone is not enough: with nothing saved in SessionStore the token
        // is dropped.
        signInParaOne()
        service.onNewToken("token-before-session")
        awaitServiceWork()
        assertTrue(BackendStandIn.rows("device_push_tokens").isEmpty())

        // Once owner, staff and role are saved, the token is written with the signed-in user's id
        // and the alert values true and 10.
        runBlocking { SessionStore(context).save("owner-1", "staff-para1", "PARA") }
        service.onNewToken("token-after-session")
        awaitServiceWork()
        val row = BackendStandIn.rows("device_push_tokens").single()
        assertEquals(
            listOf("owner-1", "user-para1", "staff-para1", "token-after-session", "true", "10"),
            listOf("owner_id", "user_id", "staff_id", "fcm_token", "alerts_enabled", "alert_lead_minutes")
                .map { row.getValue(it).jsonPrimitive.content },
        )
    }
}
