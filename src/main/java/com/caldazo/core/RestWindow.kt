package com.caldazo.core

import java.time.Instant

/** A rest window in absolute time. */
data class RestWindow(val startUTC: Instant, val endUTC: Instant)
