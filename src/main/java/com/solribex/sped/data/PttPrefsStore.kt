package com.solribex.sped.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * DataStore store for PTT-related persisted settings.
 *
 * What's stored:
 *  - `channelKey` — the saved channel position, or null if none has been
 *    saved (saving null removes the entry).
 */
class PttPrefsStore(private val context: Context) {

    private val channelKey = intPreferencesKey("ptt_channel")

    /**
     * Emits on every change to any key in the file, including unrelated ones.
     */
    val channel: Flow<Int?> = context.pttPrefsDataStore.data.map { prefs ->
        prefs[channelKey]
    }

    /**
     * Null clears the entry, so later reads of channel emit null.
     */
    suspend fun save(channel: Int?) {
        context.pttPrefsDataStore.edit { prefs ->
            if (channel == null) prefs.remove(channelKey) else prefs[channelKey] = channel
        }
    }
}

/**
 * Top-level delegate so every store instance shares one DataStore for "ptt_prefs"; DataStore
 * allows only one active instance per file name.
 */
private val Context.pttPrefsDataStore by preferencesDataStore(name = "ptt_prefs")
