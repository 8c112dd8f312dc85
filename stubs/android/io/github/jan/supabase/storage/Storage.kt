// Stand-in for supabase-kt's storage module (storage-kt is not served here): uploads and
// authenticated downloads against the client's own server.
package io.github.jan.supabase.storage

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.standInRequest

val SupabaseClient.storage: Storage get() = Storage(this)

class Storage(private val client: SupabaseClient) {
    fun from(bucket: String): BucketApi = BucketApi(client, bucket)
}

class BucketApi(private val client: SupabaseClient, private val bucket: String) {
    /**
     * Takes no upsert option, unlike supabase-kt.
     */
    suspend fun upload(path: String, data: ByteArray) {
        client.standInRequest("storage/v1/object/$bucket/$path", data, "application/octet-stream")
    }

    suspend fun downloadAuthenticated(path: String): ByteArray =
        client.standInRequest("storage/v1/object/authenticated/$bucket/$path", null, "")
}
