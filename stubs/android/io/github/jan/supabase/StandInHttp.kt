// Part of the stand-ins for supabase-kt's storage and functions modules (not served here): one
// HTTP request to the client's own server, as the signed-in user.
package io.github.jan.supabase

import io.github.jan.supabase.gotrue.auth
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

private val http = OkHttpClient()

internal suspend fun SupabaseClient.standInRequest(path: String, body: ByteArray?, type: String): ByteArray =
    withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("$supabaseHttpUrl/$path")
            .header("apikey", supabaseKey)
            .header("Authorization", "Bearer ${auth.currentAccessTokenOrNull() ?: supabaseKey}")
            .apply { if (body != null) post(body.toRequestBody(type.toMediaType())) }
            .build()
        http.newCall(request).execute().use { response ->
            val bytes = response.body?.bytes() ?: ByteArray(0)
            // Errors throw IOException here, not supabase-kt's RestException.
            if (!response.isSuccessful) throw IOException("${response.code}: ${bytes.decodeToString()}")
            bytes
        }
    }
