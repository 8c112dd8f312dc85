/*
 * Tests push-to-talk: channel choice, recording through the Microphone shadow, clip upload and
 * push fan-out, and cleanup after failed sends. Microphone refuses to start without RECORD_AUDIO
 * and writes the fixed CLIP bytes to the recorder's output file, so uploads compare byte for byte.
 * clips and deviceChannel read ptt_clips and device_push_tokens back from BackendStandIn. The talk
 * helper builds a TalkViewModel with a chosen saved channel and waits for its access to load. The
 * tests mix UI gestures with direct view model calls and use until, which idles the main looper.
 */
package com.solribex.sped

import android.Manifest.permission.RECORD_AUDIO
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.media.MediaRecorder
import android.media.ToneGenerator
import android.os.Looper
import android.os.Vibrator
import androidx.compose.ui.test.center
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.solribex.sped.auth.AuthRepository
import com.solribex.sped.data.NotificationPrefsStore
import com.solribex.sped.data.PttPrefsStore
import com.solribex.sped.data.PttRepository
import com.solribex.sped.data.SessionStore
import com.solribex.sped.data.SupabaseClientProvider
import com.solribex.sped.stubs.BackendStandIn
import com.solribex.sped.talk.TalkViewModel
import com.solribex.sped.talk.allowedChannelsFor
import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.gotrue.providers.builtin.Email
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToneGenerator
import java.io.File
import java.time.Duration

/** The device's microphone: records [CLIP] into the output file once RECORD_AUDIO is granted. */
@Implements(MediaRecorder::class)
class Microphone : ShadowMediaRecorder() {
    @Implementation
    override fun start() {
        // Without the permission, start throws; the failed-send test expects the view model to
        // turn this into its microphone error.
        if (RuntimeEnvironment.getApplication().checkSelfPermission(RECORD_AUDIO) != PERMISSION_GRANTED) throw IllegalStateException("start failed")
        // super.start() records the started state in ShadowMediaRecorder before the file is
        // written.
        super.start()
        // outputPath is the file the app set on the recorder, so the app later uploads exactly
        // CLIP.
        File(outputPath).writeBytes(CLIP)
    }

    companion object { val CLIP = "clip-bytes".toByteArray() }
}

/** Server values of the signed-in test: ptt_clips (channel storage_path), device channel by user. */
fun clips() = BackendStandIn.rows("ptt_clips").map { "${it["channel"]} ${it["storage_path"]!!.jsonPrimitive.content}" }
/**
 * Null when the user has no row; otherwise ptt_channel in its JSON text form, so channel 1 reads
 * "1" and a JSON null reads "null".
 */
fun deviceChannel(user: String) = BackendStandIn.rows("device_push_tokens").singleOrNull { it["user_id"]!!.jsonPrimitive.content == user }?.get("ptt_channel")?.toString()

/**
 * The tall h800dp screen keeps the broadcast button on screen so it can take touch input.
 */
@Config(shadows = [Microphone::class], qualifiers = "h800dp") // the broadcast target sits below 470dp
class TalkTest : AppTest() {
    // Presses at the node's center, waits for the recording state, then lifts on whileHeld, which
    // differs from text when the pressed node's own text changes while held.
    private fun hold(text: String, whileHeld: String = text) {
        compose.onNodeWithText(text).performTouchInput { down(center) }
        waitForText("Recording…")
        compose.onNodeWithText(whileHeld).performTouchInput { up() }
        // Advancing the main looper's clock by one second lets the timed work after release run
        // before results are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the post-roll
    }

    @Test
    fun holdToTalkSendsTheClipToTheChosenChannelAndBroadcastToBoth() {
        val activity = signIn("para1@school.test")
        compose.waitUntil(15_000) { hasDesc("Talk") }
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Talk").performClick()
        waitForText("Choose a channel to talk on.")
        // Opening Talk asks for RECORD_AUDIO alone; granting it through the shadow lets the
        // channel list appear.
        assertEquals(listOf(RECORD_AUDIO), shadowOf(activity.get()).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(context).grantPermissions(RECORD_AUDIO)
        waitForText("Hallway")
        compose.onNodeWithText("Room 12").performClick()
        // Choosing Room 12 saves channel 1 both on the device row and in PttPrefsStore.
        until { deviceChannel("user-para1") == "1" }
        assertEquals(1, runBlocking { PttPrefsStore(context).channel.first() })

        // While held, the pressed node's text becomes Recording…, so the release goes to that
        // node.
        hold("Hold to talk", whileHeld = "Recording…")
        val vm = activity.vm<TalkViewModel>("user-para1")
        // sending turning false marks the upload and push as finished.
        until { !vm.state.value.sending }
        val (channel, path) = clips().single().split(" ")
        assertEquals("1", channel)
        // The storage path starts with the owner id and then the channel, here owner-1/1/.
        assertTrue(path.startsWith("owner-1/1/"))
        val token = BackendStandIn.rows("device_push_tokens").single()["fcm_token"]!!.jsonPrimitive.content
        // One push went to the only registered token, naming the clip's path.
        assertEquals(listOf("push token=$token type=ptt_clip storagePath=$path"), BackendStandIn.pushLog)
        assertArrayEquals(Microphone.CLIP, runBlocking { PttRepository().downloadClip(path) })
        // Two tones played, BEEP then BEEP2, and the vibrator ran for 40 ms.
        assertEquals(listOf(ToneGenerator.TONE_PROP_BEEP, ToneGenerator.TONE_PROP_BEEP2), ShadowToneGenerator.getPlayedTones().map { it.type() })
        assertEquals(40L, shadowOf(context.getSystemService(Vibrator::class.java)).milliseconds)

        hold("Hold to broadcast to both")
        until { !vm.state.value.sending }
        // Broadcast adds one clip on each channel, 1 and 2, after the earlier clip on 1.
        assertEquals(listOf("1", "1", "2"), clips().map { it.substringBefore(" ") })
        // No ptt_ files remain in the cache once both sends are done.
        assertEquals(emptyList<String>(), context.cacheDir.list()!!.filter { it.startsWith("ptt_") })
    }

    /** A Talk view model for a staff member, signed in without the UI. */
    private fun talk(email: String, staffId: String, saved: Int?) = runBlocking {
        // Signs in and saves the session and the saved channel before the view model is built, so
        // its setup reads them; the wait on pttAccess afterwards means the state read next is the
        // loaded one.
        SupabaseClientProvider.client.auth.signInWith(Email) { this.email = email; password = "password123" }
        SessionStore(context).save("owner-1", staffId, "PARA")
        PttPrefsStore(context).save(saved)
        TalkViewModel(PttRepository(), PttPrefsStore(context), NotificationPrefsStore(context), SessionStore(context), AuthRepository(), context.cacheDir)
    }.also { vm -> until { vm.state.value.pttAccess != null } }

    @Test
    fun accessDecidesTheChannelsAndTheInitialChoice() {
        // Each access value maps to its channels; NONE gives an empty set.
        assertEquals(listOf(setOf(1), setOf(2), setOf(1, 2), emptySet()), listOf("CH1", "CH2", "BOTH", "NONE").map { allowedChannelsFor(it) })
        // para1 may use channel 2, so the saved 2 is kept.
        assertEquals(2, talk("para1@school.test", "staff-para1", saved = 2).state.value.selectedChannel)
        // para2 may only use channel 1: its saved 2 gives way, locally and on the device row.
        assertEquals(1, talk("para2@school.test", "staff-para2", saved = 2).state.value.selectedChannel)
        // The corrected channel reaches the server row in the background, hence the wait.
        until { deviceChannel("user-para2") == "1" }
        assertEquals(1, runBlocking { PttPrefsStore(context).channel.first() })
        // Once para2 loses access, the saved channel is cleared, locally and on the device row.
        setColumn("staff_members", "staff-para2", "ptt_access", null)
        // With ptt_access null, the selected channel is null even though 1 was saved.
        assertEquals(null, talk("para2@school.test", "staff-para2", saved = 1).state.value.selectedChannel)
        until { deviceChannel("user-para2") == "null" }
        assertEquals(null, runBlocking { PttPrefsStore(context).channel.first() })
    }

    @Test
    fun aSignInAsSomeoneElseInTheSameAppGetsTheirOwnTalk() {
        // para1 signs out and the teacher signs in on the same activity; Talk's view model is
        // keyed by user id, so the teacher gets a separate one.
        val activity = signIn("para1@school.test")
        compose.waitUntil(15_000) { hasDesc("Talk") }
        menu("Sign out")
        signIn("teacher@school.test", activity = activity)
        compose.waitUntil(15_000) { hasDesc("Menu") }
        // With the teacher's access NONE, neither the Talk action nor a Talk menu entry is shown.
        until { activity.vm<TalkViewModel>("user-teacher").state.value.pttAccess == "NONE" }
        compose.onNodeWithContentDescription("Menu").performClick()
        waitForText("Notifications")
        assertEquals(false, hasDesc("Talk") || compose.onAllNodesWithText("Talk").fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun failedAndImpossibleSendsClearUp() {
        // No saved channel, and RECORD_AUDIO is never granted in this test.
        val vm = talk("para1@school.test", "staff-para1", saved = null)
        // Each call writes CLIP to a new cache file named by System.nanoTime(), so files do not
        // clash.
        fun clip() = File(context.cacheDir, "clip${System.nanoTime()}").apply { writeBytes(Microphone.CLIP) }
        // Hands a new clip file to the given send and waits until sending ends; the file is
        // returned so the test can check whether it was deleted.
        fun sent(send: (File) -> Unit) = clip().also { send(it); until { !vm.state.value.sending } }

        vm.startRecording() // no channel chosen: nothing records (not even tries) or sends
        // Sending with no channel leaves everything unchanged: not recording, no error, no clip.
        sent(vm::send)
        assertEquals(listOf(false, null, emptyList<String>()), listOf(vm.state.value.recording, vm.state.value.lastError, clips()))

        vm.selectChannel(1)
        vm.startRecording() // RECORD_AUDIO not granted
        // Microphone.start throws without the permission; the view model reports the microphone
        // error and stays not recording.
        assertEquals(false to "Can't record — check microphone permission.", vm.state.value.recording to vm.state.value.lastError)

        // Uploads whose path contains /2/ now fail: the broadcast stores channel 1's clip, fails
        // on channel 2, deletes the local file anyway, and the error names the failed path.
        BackendStandIn.failUploadsContaining = "/2/"
        assertEquals(false, sent(vm::sendBroadcast).exists())
        assertEquals(listOf("1"), clips().map { it.substringBefore(" ") })
        assertTrue(vm.state.value.lastError!!.contains("owner-1/2/"))

        // Now channel 1 uploads fail too; the file is deleted and the error names owner-1/1/.
        BackendStandIn.failUploadsContaining = "/1/"
        assertEquals(false, sent(vm::send).exists())
        assertTrue(vm.state.value.lastError!!.contains("owner-1/1/"))

        runBlocking { SessionStore(context).clear() }
        // With the session cleared the send stops before uploading: the error is Not signed in.
        // and the clip count stays 1.
        sent(vm::send)
        assertEquals("Not signed in." to 1, vm.state.value.lastError to clips().size)
    }
}
