package com.solribex.sped.data

/**
 * Notification preferences, persisted locally in a DataStore Preferences file
 * ([NotificationPrefsStore]). Alerts default ON with a lead time of [alertLeadMinutes].
 */
data class NotificationPrefs(
    val alertsEnabled: Boolean = true,
    val alertLeadMinutes: Int = 10,
)
