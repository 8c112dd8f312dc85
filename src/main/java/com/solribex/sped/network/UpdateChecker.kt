package com.solribex.sped.network

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object UpdateChecker {
    /** The version feed; the setting `sped.update.url` points it elsewhere. */
    internal val VERSION_URL = System.getProperty("sped.update.url") ?: "https://updates.example/sped/version.json"

    /**
     * Short timeouts bound how long a check can hang before failing to null.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    /** Returns the available version string if newer than [current], else null. */
    suspend fun newerVersionAvailable(current: String = "1.3.4"): String? =
        withContext(Dispatchers.IO) {
            // Network, parse and HTTP errors all collapse to null, so callers never see an
            // exception.
            runCatching {
                // Timestamp query parameter avoids cached responses
                val url = "$VERSION_URL?t=${System.currentTimeMillis()}"
                val request = Request.Builder().url(url).build()
                // The response is closed by use even on the early null returns, since those leave
                // through the use block.
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@withContext null
                    val json = JSONObject(response.body?.string() ?: return@withContext null)
                    val remote = json.optString("version").takeIf { it.isNotBlank() }
                        ?: return@withContext null
                    return@withContext if (isNewer(remote, current)) remote else null
                }
            }.getOrNull()
        }

    /**
     * True if [remote] is a strictly higher version than [current].
     * Compares dotted numeric components (e.g. "1.10.0" > "1.9.2"), treating
     * missing components as zero.
     */
    internal fun isNewer(remote: String, current: String): Boolean {
        // Non-numeric components count as zero, so "1.3.beta" parses as 1.3.0.
        fun parts(v: String) = v.split(".").map { it.toIntOrNull() ?: 0 }
        val r = parts(remote)
        val c = parts(current)
        // Pads the shorter list with zeros: "1.3" vs "1.3.0" compares equal and yields false.
        for (i in 0 until maxOf(r.size, c.size)) {
            val rv = r.getOrElse(i) { 0 }
            val cv = c.getOrElse(i) { 0 }
            // First differing component decides, so "1.10.0" beats "1.9.2" because 10 > 9
            // numerically.
            if (rv != cv) return rv > cv
        }
        return false
    }
}
