package com.solribex.sped.data

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.gotrue.Auth
import io.github.jan.supabase.postgrest.Postgrest

/**
 * The app's one Supabase client. Its address and anon key come from the settings
 * `sped.supabase.url` and `sped.supabase.key`.
 */
object SupabaseClientProvider {
    /**
     * Built on first use, so both settings must be set before then. A missing one throws
     * IllegalStateException.
     */
    val client: SupabaseClient by lazy {
        createSupabaseClient(setting("sped.supabase.url"), setting("sped.supabase.key")) {
            install(Auth)
            install(Postgrest)
        }
    }

    private fun setting(name: String): String =
        checkNotNull(System.getProperty(name)) { "The setting $name is missing." }
}
