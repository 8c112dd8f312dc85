/*
 * Keeps the biometric unlock flag in a DataStore named security_prefs, declared once as a Context
 * extension at the bottom. Reads come as a Flow that yields false until the key is first written.
 * setBiometricEnabled suspends until the edit has been stored.
 */
package com.solribex.sped.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Device-local security settings: whether the app is unlocked with biometrics (off by default). */
class SecurityPrefsStore(private val context: Context) {

    private val biometricEnabledKey = booleanPreferencesKey("biometric_enabled")

    val biometricEnabled: Flow<Boolean> = context.securityPrefsDataStore.data.map { prefs ->
        prefs[biometricEnabledKey] ?: false
    }

    suspend fun setBiometricEnabled(enabled: Boolean) {
        context.securityPrefsDataStore.edit { prefs -> prefs[biometricEnabledKey] = enabled }
    }
}

private val Context.securityPrefsDataStore by preferencesDataStore(name = "security_prefs")
