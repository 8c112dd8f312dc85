@file:JvmName("NotificationSettingsViewModelKt")

package com.solribex.sped.settings

import kotlin.collections.listOf

/** Lead-time choices, in minutes, for alerts. */
val ALERT_LEAD_MINUTES_OPTIONS: List<Int> = listOf(5, 10, 15)
