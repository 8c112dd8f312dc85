/*
 * Holds two composable lambdas, each drawing one arrow Icon, so the day-navigation buttons can
 * take their content as plain values.
 */
package com.solribex.sped.schedule

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Icon content for the previous-day / next-day navigation buttons in [ScheduleScreen].
 */
internal val previousDayIcon =
    @Composable {
        // Auto-mirrored arrows flip under right-to-left layout, so "back" still points toward the
        // earlier day.
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Previous day")
    }

internal val nextDayIcon =
    @Composable {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowForward, contentDescription = "Next day")
    }
