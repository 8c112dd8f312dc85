package com.solribex.sped.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/** Centred title shown for about a second at launch, then [onFinish] is called. */
@Composable
fun SplashScreen(onFinish: () -> Unit) {
    // Keyed on Unit, so the timer runs once when the splash enters composition.
    LaunchedEffect(Unit) {
        // If the splash leaves composition within the second, the effect is cancelled and onFinish
        // is never called.
        delay(1_000)
        onFinish()
    }
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Nothing here is clickable, so AppHost's screen wait passes over the splash.
        Text("SpEd Scheduler", style = MaterialTheme.typography.headlineMedium)
        Text(
            "Special-education staff schedules",
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}
