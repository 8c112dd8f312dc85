/*
 * Renders a school-week schedule from a ScheduleUiState: a spinner while loading, an error
 * message, an empty notice, or a weekday pager above a scrolling list of assignment cards.
 * ScheduleScreen calls onLoad once, keeps the selected weekday (1 = Monday to 5 = Friday) in local
 * state, and lets DayNav change it. Each row for that day goes to ScheduleRowCard, which colours
 * it by assignment type and labels it through describeAssignment. A card is tappable only when its
 * type is ESCORT or LUNCH and a click handler was passed in.
 */
package com.solribex.sped.schedule

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.solribex.sped.data.BlockColor
import com.solribex.sped.data.DEFAULT_BLOCK_COLORS
import java.time.DayOfWeek
import java.time.LocalDate

/**
 * Keys match DayOfWeek.value for Monday through Friday, so they line up with currentWeekday and
 * the keys of rowsByDay.
 */
private val DAY_NAMES = mapOf(
    1 to "Monday",
    2 to "Tuesday",
    3 to "Wednesday",
    4 to "Thursday",
    5 to "Friday",
)

// Assignment types whose cards are tappable; all other types are shown
// as plain, non-tappable cards.
private val PROPOSABLE_TYPES = setOf("ESCORT", "LUNCH")

/**
 * Current weekday, clamped to the Mon–Fri week.
 * Saturday shows Friday, Sunday shows Monday.
 */
private fun currentWeekday(): Int = when (LocalDate.now().dayOfWeek) {
    DayOfWeek.SATURDAY -> 5
    DayOfWeek.SUNDAY -> 1
    else -> LocalDate.now().dayOfWeek.value
}

/**
 * @param onRowClick Invoked for a tappable (propose-able) row — escorts and
 *   lunches. Other types never fire it.
 */
@Composable
fun ScheduleScreen(
    state: ScheduleUiState,
    onLoad: () -> Unit,
    onRowClick: ((ScheduleRow) -> Unit)?,
) {
    // The Unit key makes onLoad run once, when the screen enters composition, and not again on
    // recomposition.
    LaunchedEffect(Unit) { onLoad() }
    // The weekday is chosen only on first composition; after that it changes only through DayNav.
    var selectedDay by remember { mutableIntStateOf(currentWeekday()) }

    when (state) {
        is ScheduleUiState.Loading -> {
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
            }
        }
        is ScheduleUiState.Error -> {
            Column(Modifier.fillMaxSize().padding(24.dp)) {
                Text(state.message, color = MaterialTheme.colorScheme.error)
            }
        }
        is ScheduleUiState.Loaded -> {
            if (state.rowsByDay.isEmpty()) {
                Column(Modifier.fillMaxSize().padding(24.dp)) {
                    Text(
                        "No schedule has been generated yet. " +
                            "Check back once your teacher publishes one.",
                    )
                }
                // Returning here ends ScheduleScreen, so no day pager is shown when there is no
                // schedule at all.
                return
            }
            Column(Modifier.fillMaxSize()) {
                DayNav(selectedDay) { selectedDay = it }
                // A weekday with no entry in rowsByDay is treated like an empty day and shows the
                // message below rather than failing.
                val rows = state.rowsByDay[selectedDay] ?: emptyList()
                if (rows.isEmpty()) {
                    Text(
                        "No assignments scheduled.",
                        modifier = Modifier.padding(16.dp),
                    )
                } else {
                    LazyColumn(Modifier.fillMaxSize()) {
                        items(rows) { row ->
                            ScheduleRowCard(
                                row = row,
                                blockColors = state.blockColors,
                                onClick = onRowClick?.let { { it(row) } },
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun DayNav(day: Int, onDayChange: (Int) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The arrows stop at Monday and Friday. For day 1, a spacer replaces the back arrow, and
        // only the forward arrow moves to day 2.
        if (day > 1) {
            IconButton(onClick = { onDayChange(day - 1) }, content = previousDayIcon)
        } else {
            // The 48 dp spacer fills the place of the missing button, so SpaceBetween keeps the
            // day title centred.
            Spacer(Modifier.size(48.dp))
        }
        // Any day outside 1–5 shows a blank title.
        Text(DAY_NAMES[day] ?: "", style = MaterialTheme.typography.titleMedium)
        if (day < 5) {
            IconButton(onClick = { onDayChange(day + 1) }, content = nextDayIcon)
        } else {
            Spacer(Modifier.size(48.dp))
        }
    }
}

@Composable
internal fun ScheduleRowCard(
    row: ScheduleRow,
    blockColors: Map<String, BlockColor>,
    onClick: (() -> Unit)?,
) {
    val cardModifier = Modifier
        .fillMaxSize()
        .padding(horizontal = 16.dp, vertical = 4.dp)

    // A colour for the type in the state's map takes precedence over the built-in default. If
    // neither has one, the card falls back to the theme colours.
    val color = blockColors[row.assignmentType] ?: DEFAULT_BLOCK_COLORS[row.assignmentType]
    val colors = if (color != null) {
        // The bg and fg strings must be in a form that parseColor accepts, such as "#RRGGBB";
        // otherwise parseColor throws.
        CardDefaults.cardColors(
            containerColor = Color(android.graphics.Color.parseColor(color.bg)),
            contentColor = Color(android.graphics.Color.parseColor(color.fg)),
        )
    } else {
        CardDefaults.cardColors()
    }

    val renderContent = @Composable {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Column {
                Text(row.timeRange, style = MaterialTheme.typography.bodyMedium)
                Text(describeAssignment(row), style = MaterialTheme.typography.bodyLarge)
            }
        }
    }

    // Both checks must hold. A DUTY card, for example, stays plain even when a handler is given.
    if (row.assignmentType in PROPOSABLE_TYPES && onClick != null) {
        Card(onClick = onClick, modifier = cardModifier, colors = colors) { renderContent() }
    } else {
        Card(modifier = cardModifier, colors = colors) { renderContent() }
    }
}

/**
 * Builds the card's label from the type. An ESCORT with names ["A", "B"] and location "Room 4"
 * gives "Escort — A & B — Room 4". With no names it gives just "Escort", and the location is
 * ignored.
 */
private fun describeAssignment(row: ScheduleRow): String {
    return when (row.assignmentType) {
        "ESCORT" -> {
            if (row.studentNames.isNotEmpty()) {
                var base = "Escort — ${row.studentNames.joinToString(" & ")}"
                if (row.location != null) base += " — ${row.location}"
                base
            } else "Escort"
        }
        "IN_ROOM" -> "In room"
        "DUTY" -> "Duty"
        "LUNCH" -> "Lunch"
        "EVENT" -> row.title ?: "Event"
        "OFF_SHIFT" -> "Off shift"
        else -> "Unassigned"
    }
}
