/*
 * Drives the app's update flow against BackendStandIn, whose feedVersion decides both the version
 * the feed reports and the only package file it serves. Each UI test sets the feed, signs in and
 * waits for the offer text. Then it either lets the download reach Android's package installer and
 * plays the installer's reply back to the app, or makes the download fail. The last test calls
 * UpdateChecker directly and pins its version comparison.
 */
package com.solribex.sped

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import androidx.compose.ui.test.hasTextExactly
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.solribex.sped.network.UpdateChecker
import com.solribex.sped.stubs.BackendStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdateTest : AppTest() {
    private fun offerUpdate(version: String) {
        BackendStandIn.feedVersion = version
        signIn("para1@school.test")
        waitForText("Version $version is available.")
    }

    @Test
    fun updateDownloadsThePackageAndHandsItToTheInstaller() {
        offerUpdate("1.4.0")
        compose.onNodeWithText("Update").performClick()
        until { context.packageManager.packageInstaller.allSessions.isNotEmpty() }
        compose.waitUntil(5_000) { compose.onAllNodes(hasTextExactly("Update available")).fetchSemanticsNodes().isEmpty() }
        // The session was committed: the installer answers its status target that the user must
        // confirm, and the app's receiver starts the installer's confirmation screen.
        val sessionId = context.packageManager.packageInstaller.allSessions.single().sessionId
        val target = Intent("com.solribex.sped.UPDATE_INSTALL_STATUS").setPackage(context.packageName)
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // FLAG_NO_CREATE makes getBroadcast return only a PendingIntent the app itself created
        // with the session id as request code and this action and package. If there is none it
        // returns null, and the send fails the test.
        PendingIntent.getBroadcast(context, sessionId, target, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE).send(
            context, 0,
            Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm),
        )
        // Runs the queued broadcast so the app's receiver has acted before the started activity is
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        // assertSame checks that the receiver launched the very Intent passed in EXTRA_INTENT, not
        // just an equal one.
        assertSame(confirm, shadowOf(context).nextStartedActivity)
    }

    @Test
    fun aFailedDownloadKeepsTheOfferWithItsMessageAndDeclineHidesIt() {
        offerUpdate("1.4.0")
        // The app still asks for /updates/sped-1.4.0.apk, and BackendStandIn serves a package only
        // when the path's version equals feedVersion, here "1.5.0". So it answers 404, which the
        // message below quotes.
        BackendStandIn.feedVersion = "1.5.0" // the offered package is no longer served
        compose.onNodeWithText("Update").performClick()
        waitForText("Couldn't download the update (HTTP 404).")
        compose.onNodeWithText("Update available").assertExists()
        assertTrue(context.packageManager.packageInstaller.allSessions.isEmpty())
        compose.onNodeWithText("Not now").performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasTextExactly("Update available")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun onlyANewerFeedVersionIsOffered() = runBlocking {
        // The pairs bound the running version: 1.3.4 is not offered, so it is at least 1.3.4,
        // while 1.3.5 is offered, so it is below 1.3.5. A blank feed offers nothing.
        for ((feed, offered) in listOf("1.3.5" to "1.3.5", "1.3.4" to null, "1.2.9" to null, " " to null)) {
            BackendStandIn.feedVersion = feed
            // The feed value is the assertion message, so a failure names its case.
            assertEquals(feed, offered, UpdateChecker.newerVersionAvailable())
        }
        assertTrue(UpdateChecker.isNewer("1.10.0", "1.9.2"))
        assertTrue(UpdateChecker.isNewer("1.3.4.1", "1.3.4"))
        assertFalse(UpdateChecker.isNewer("1.3", "1.3.0"))
        assertFalse(UpdateChecker.isNewer("1.3.beta", "1.3.0"))
        assertTrue(UpdateChecker.isNewer("2", "1.9.9"))
    }
}
