// Stand-in for supabase-kt's functions module (functions-kt is not served here): invokes an edge
// function on the client's own server with a JSON body.
package io.github.jan.supabase.functions

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.standInRequest
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

val SupabaseClient.functions: Functions get() = Functions(this)

class Functions(@PublishedApi internal val client: SupabaseClient) {
    // Returns the body text, while supabase-kt returns a Ktor HttpResponse.
    suspend inline fun <reified T> invoke(function: String, body: T): String =
        invokeJson(function, Json.encodeToString(serializer<T>(), body))

    @PublishedApi
    internal suspend fun invokeJson(function: String, json: String): String =
        client.standInRequest("functions/v1/$function", json.encodeToByteArray(), "application/json")
            .decodeToString()
}
