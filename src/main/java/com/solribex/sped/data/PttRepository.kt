package com.solribex.sped.data

import io.github.jan.supabase.functions.functions
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.storage.storage
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject

private const val BUCKET = "ptt-clips"

class PttRepository {
    private val client get() = SupabaseClientProvider.client
    private val postgrest get() = client.postgrest

    suspend fun channelNames(ownerId: String): SettingsRow? =
        postgrest.from("settings").select { filter { eq("owner_id", ownerId) } }
            .decodeList<SettingsRow>().firstOrNull()

    /**
     * A missing staff row yields "NONE" rather than null.
     */
    suspend fun accessFor(staffId: String): String =
        postgrest.from("staff_members").select { filter { eq("id", staffId) } }
            .decodeList<StaffMemberRow>().firstOrNull()?.pttAccess ?: "NONE"

    /** Uploads the clip to Storage, records it in ptt_clips, then invokes the
     *  send-ptt-clip function with the new clip's id. */
    suspend fun sendClip(ownerId: String, channel: Int, staffId: String, bytes: ByteArray) {
        // The path is ownerId/channel/random-UUID.m4a, so every upload gets a fresh object name
        // and repeated sends never overwrite an earlier clip.
        val path = "$ownerId/$channel/${UUID.randomUUID()}.m4a"
        client.storage.from(BUCKET).upload(path, bytes)

        val clip = postgrest.from("ptt_clips").insert(
            listOf(PttClipInsert(ownerId = ownerId, channel = channel, senderStaffId = staffId, storagePath = path))
        ) { select() }.decodeList<PttClipRow>().first()

        // The function only receives the clip id, so it runs after both the upload and the row
        // insert have succeeded. If either earlier step throws, no send is triggered.
        client.functions.invoke("send-ptt-clip", body = SendClipRequest(clip.id))
    }

    /** Downloads a clip's audio bytes. */
    suspend fun downloadClip(storagePath: String): ByteArray =
        client.storage.from(BUCKET).downloadAuthenticated(storagePath)

    /** Upserts this device's push token row, keyed on user and FCM token. */
    suspend fun setChannel(token: DevicePushTokenUpsert) {
        // A repeated call for the same user and token updates the existing row instead of adding a
        // duplicate.
        // The channel is sent even when null (the client leaves nulls out), so clearing it reaches
        // the row.
        val row = JsonObject(Json.encodeToJsonElement(token).jsonObject + ("ptt_channel" to JsonPrimitive(token.pttChannel)))
        postgrest.from("device_push_tokens").upsert(
            listOf(row),
            onConflict = "user_id,fcm_token",
        )
    }
}
