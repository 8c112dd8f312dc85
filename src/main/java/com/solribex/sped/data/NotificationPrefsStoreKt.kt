@file:JvmName("NotificationPrefsStoreKt")

package com.solribex.sped.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate must stay top-level so the process holds one DataStore per file name; a second
 * instance would fail.
 */
internal val Context.notificationPrefsDataStore: DataStore<Preferences> by preferencesDataStore(name = "notification_prefs")
