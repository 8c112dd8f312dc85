/*
 * Downloads the whole release file into memory over OkHttp, then writes it into a new
 * PackageInstaller session and commits that session. The installer's result is not returned here;
 * it arrives later as a broadcast addressed to this app's own package. The work runs on the IO
 * dispatcher because execute blocks the thread.
 */
package com.solribex.sped.network

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads a release package from the update feed's host and hands it to the system's package
 * installer, which asks the user to confirm. Throws when the download or the hand-over fails.
 */
object AppUpdateInstaller {
    private val client = OkHttpClient()

    suspend fun downloadAndInstall(context: Context, version: String) = withContext(Dispatchers.IO) {
        // Everything after the last slash of VERSION_URL is replaced, so a URL ending in /dir/feed
        // becomes /dir/sped-<version>.apk.
        val url = UpdateChecker.VERSION_URL.substringBeforeLast('/') + "/sped-$version.apk"
        val bytes = client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Couldn't download the update (HTTP ${response.code}).")
            response.body?.bytes() ?: throw IOException("Couldn't download the update.")
        }
        val installer = context.packageManager.packageInstaller
        val sessionId = installer.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL),
        )
        installer.openSession(sessionId).use { session ->
            session.openWrite("sped-$version.apk", 0, bytes.size.toLong()).use { out ->
                out.write(bytes)
                // fsync makes the written bytes durable before commit hands the session to the
                // installer.
                session.fsync(out)
            }
            // The session id doubles as the request code, so each session gets its own
            // PendingIntent.
            val status = PendingIntent.getBroadcast(
                context, sessionId,
                Intent("com.solribex.sped.UPDATE_INSTALL_STATUS").setPackage(context.packageName),
                PendingIntent.FLAG_MUTABLE,
            )
            session.commit(status.intentSender)
        }
    }
}
