/*
 * Keeps a session's owner id, staff id and role in the "session" preferences DataStore, exposing
 * each as a Flow that emits null until saved; save writes all three together and clear erases
 * every key.
 */
package com.solribex.sped.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class SessionStore(private val context: Context) {
    private val ownerIdKey = stringPreferencesKey("owner_id")
    private val staffIdKey = stringPreferencesKey("staff_id")
    private val roleKey = stringPreferencesKey("role")

    val ownerId: Flow<String?> = context.dataStore.data.map { it[ownerIdKey] }
    val staffId: Flow<String?> = context.dataStore.data.map { it[staffIdKey] }
    val role: Flow<String?> = context.dataStore.data.map { it[roleKey] }

    /**
     * One edit transaction sets all three keys, so collectors never see old and new values mixed.
     */
    suspend fun save(ownerId: String, staffId: String, role: String) {
        context.dataStore.edit {
            it[ownerIdKey] = ownerId
            it[staffIdKey] = staffId
            it[roleKey] = role
        }
    }

    suspend fun clear() {
        context.dataStore.edit { it.clear() }
    }
}

/**
 * The delegate gives one shared DataStore instance per process for this file.
 */
private val Context.dataStore by preferencesDataStore(name = "session")
