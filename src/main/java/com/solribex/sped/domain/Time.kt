package com.solribex.sped.domain

/** Minutes of the day at which [slot] starts; a slot is five minutes from the day's start. */
fun slotToMinutes(slot: Int, dayStartMinutes: Int): Int = dayStartMinutes + slot * 5

/** Clock time of [minutes] past midnight, such as "8:05 AM". */
fun formatTime(minutes: Int): String {
    // "% 24" wraps past midnight, so 1,445 minutes gives "12:05 AM".
    val hour = minutes / 60 % 24
    // Hours 0 and 12 both show as 12, and 780 minutes gives "1:00 PM".
    val displayHour = if (hour % 12 == 0) 12 else hour % 12
    return "%d:%02d %s".format(displayHour, minutes % 60, if (hour < 12) "AM" else "PM")
}

/** True when the half-open ranges [aStart, aEnd) and [bStart, bEnd) share any minute. */
fun rangesOverlap(aStart: Int, aEnd: Int, bStart: Int, bEnd: Int): Boolean =
    aStart < bEnd && bStart < aEnd
