package com.solribex.sped.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The PERSISTED notification preferences, backed by a DataStore Preferences file. Reads are the `prefs`
 * [Flow]; writes go through [save]. Two keys only: the master on/off and the alert lead time.
 */
class NotificationPrefsStore(private val context: Context) {

    private val alertsEnabledKey = booleanPreferencesKey("alerts_enabled")
    /**
     * Key names are the on-disk identity of stored values; renaming either silently drops saved
     * settings back to defaults.
     */
    private val alertLeadMinutesKey = intPreferencesKey("alert_lead_minutes")

    /**
     * Missing keys fall back to true and 10, matching the NotificationPrefs defaults; keep both in
     * step or fresh installs disagree with the data class.
     */
    val prefs: Flow<NotificationPrefs> = context.notificationPrefsDataStore.data.map { p ->
        NotificationPrefs(
            alertsEnabled = p[alertsEnabledKey] ?: true,
            alertLeadMinutes = p[alertLeadMinutesKey] ?: 10,
        )
    }

    suspend fun save(prefs: NotificationPrefs) {
        // Both keys are written in one edit, so readers never see a half-updated pair.
        context.notificationPrefsDataStore.edit { p ->
            p[alertsEnabledKey] = prefs.alertsEnabled
            p[alertLeadMinutesKey] = prefs.alertLeadMinutes
        }
    }
}

/**
 * The delegate must stay top-level so the process holds one DataStore per file name; a second
 * instance would fail.
 */
internal val Context.notificationPrefsDataStore: DataStore<Preferences> by preferencesDataStore(name = "notification_prefs")
