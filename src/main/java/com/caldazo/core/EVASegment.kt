package com.caldazo.core

/** One imported calendar segment (VEVENT), with its time as written (local wall clock). */
data class EVASegment(
    internal var summary: String,
    internal var location: String,
    internal var startLocal: String,           // YYYY-MM-DD HH:mm as written (local wall clock)
    internal var endLocal: String,
    internal var isAllDay: Boolean,
    internal var ownerQualifier: String?,      // block owner qualifier, for leg attribution
    internal var ownerRowMissing: Boolean,     // flight segment without an owner qualifier
    internal var parseWarning: String? = null, // set when the times carry a UTC 'Z' marker
) {
    internal val isFlight: Boolean get() = summary.uppercase().startsWith("")
}
