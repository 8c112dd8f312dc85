/*
 * Wraps the shared Supabase client for email/password sign-in, session control and the signed-in
 * user's classroom membership, which it can claim through a server procedure or read back from the
 * classroom_members table.
 */
package com.solribex.sped.auth

import com.solribex.sped.data.ClassroomMemberRow
import com.solribex.sped.data.SupabaseClientProvider
import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.gotrue.providers.builtin.Email
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.rpc

class AuthRepository {
    /**
     * Custom getters re-read the provider's client on every access instead of holding one.
     */
    private val auth get() = SupabaseClientProvider.client.auth
    private val pg get() = SupabaseClientProvider.client.postgrest

    suspend fun signIn(email: String, password: String) {
        auth.signInWith(Email) {
            this.email = email
            this.password = password
        }
    }

    suspend fun awaitInitialization() = auth.awaitInitialization()
    suspend fun signOut() = auth.signOut()
    suspend fun clearSession() = auth.clearSession()

    fun getCurrentUserId(): String? = auth.currentUserOrNull()?.id

    suspend fun claimMembership() {
        pg.rpc("claim_classroom_membership")
    }

    suspend fun myMembership(): ClassroomMemberRow? {
        // With no signed-in user this returns null without querying.
        val uid = getCurrentUserId() ?: return null
        // Zero matching rows give null; if several match, only the first is returned.
        return pg.from("classroom_members")
            .select { filter { eq("user_id", uid) } }
            .decodeList<ClassroomMemberRow>()
            .firstOrNull()
    }
}
