package com.caldazo.core

import java.time.Instant

/** The span of the device calendar that a sync reads. */
data class CalendarReadResult(val start: Instant, val end: Instant)
