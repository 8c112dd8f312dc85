/*
 * Reads one staff member's schedule data from Supabase PostgREST tables and writes proposals and
 * device tokens back. The class keeps no state and asks SupabaseClientProvider for the client on
 * every call. The reads chain by key: a version id selects that staff member's blocks, block ids
 * select student links, and student ids select codenames and IEP requirements.
 */
package com.solribex.sped.data

import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns

/**
 * Thin wrapper over supabase-kt's PostgREST client.
 */
class ScheduleRepository {
    /**
     * A getter rather than a stored value, so the client is looked up on each access instead of
     * once at construction.
     */
    private val postgrest get() = SupabaseClientProvider.client.postgrest

    suspend fun settingsFor(ownerId: String): SettingsRow? =
        postgrest.from("settings").select {
            filter { eq("owner_id", ownerId) }
        }.decodeList<SettingsRow>().firstOrNull()

    /**
     * Returns null when no version is active; if several rows match, the first one returned is
     * used, since no order is requested.
     */
    suspend fun activeVersion(ownerId: String): ScheduleVersionRow? =
        postgrest.from("schedule_versions").select {
            filter {
                eq("owner_id", ownerId)
                eq("is_active", true)
            }
        }.decodeList<ScheduleVersionRow>().firstOrNull()

    suspend fun myBlocks(versionId: String, staffId: String): List<ScheduleBlockRow> =
        postgrest.from("schedule_blocks").select {
            filter {
                eq("schedule_version_id", versionId)
                eq("staff_id", staffId)
            }
        }.decodeList<ScheduleBlockRow>()

    /**
     * An empty id list returns at once without sending any request, and the same holds for the two
     * student-id lookups below.
     */
    suspend fun studentsFor(blockIds: List<String>): List<ScheduleBlockStudentRow> =
        if (blockIds.isEmpty()) emptyList() else
            postgrest.from("schedule_block_students").select {
                filter { isIn("schedule_block_id", blockIds) }
            }.decodeList<ScheduleBlockStudentRow>()

    suspend fun studentCodenames(studentIds: List<String>): Map<String, String> =
        if (studentIds.isEmpty()) emptyMap() else
            postgrest.from("students").select(Columns.list("id", "codename")) {
                filter { isIn("id", studentIds) }
            }.decodeList<StudentRow>().associate { it.id to it.codename }

    suspend fun iepRequirementsFor(studentIds: List<String>): List<IepRequirementRow> =
        if (studentIds.isEmpty()) emptyList() else
            postgrest.from("iep_requirements").select {
                filter { isIn("student_id", studentIds) }
            }.decodeList<IepRequirementRow>()

    suspend fun staffMember(staffId: String): StaffMemberRow? =
        postgrest.from("staff_members").select {
            filter { eq("id", staffId) }
        }.decodeList<StaffMemberRow>().firstOrNull()

    /** Inserts a proposal. */
    suspend fun submitProposal(proposal: ScheduleProposalInsert) {
        postgrest.from("schedule_proposals").insert(proposal)
    }

    /** Upsert the per-FCM-token row, resolving conflicts on
     *  `(user_id, fcm_token)`. */
    suspend fun registerDeviceToken(token: DevicePushTokenUpsert) {
        postgrest.from("device_push_tokens").upsert(token, onConflict = "user_id,fcm_token")
    }
}
