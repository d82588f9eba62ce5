package com.caldazo.core

import java.time.Instant
import java.time.OffsetDateTime

/**
 * The timeline cursor: displayed month, an optional pinned day and the stream of duties the
 * "next >" step walks through.
 */
class PlanCursor(
    month: String,
    today: String,
    /** Injectable current instant. */
    private var now: Instant? = null,
) {
    var month: String = month
        private set
    var pinnedDay: Int? = null
        private set
    var monthDuties: List<PlanDuty> = emptyList()
        private set
    var stream: List<PlanDuty> = emptyList()
        private set

    private var today: String = today
    private var step: Int = 0
    private var pending: LogbookEntryKey? = null
    private var loadedMonth: String? = null
    private var loadedGeneration: Int = 0

    val monthToFetch: String get() = month

    /**
     * Start of the stream window the host should fetch — the earlier of today and the displayed
     * month's first ISO day.
     */
    val streamStart: String get() = minOf(today, "$month-01")
    /**
     * Stays true after showMonth, nextDuty or jumpToToday moves the month, until dataLoaded
     * records it.
     */
    val needsRefetch: Boolean get() = loadedMonth != month

    /** An independent copy of the cursor state. */
    fun copy(): PlanCursor = PlanCursor(month, today, now).also {
        it.pinnedDay = pinnedDay
        it.monthDuties = monthDuties
        it.stream = stream
        it.step = step
        it.pending = pending
        it.loadedMonth = loadedMonth
        it.loadedGeneration = loadedGeneration
    }

    fun showMonth(m: String) {
        // Re-showing the same month keeps the pinned day and the pending landing.
        if (m == month) return
        month = m
        pinnedDay = null
        pending = null
    }

    fun pickDay(day: Int) {
        pinnedDay = day
    }

    fun nextDuty() {
        val target = getNextIndex() ?: return
        // The step can sit at stream.size, so step + 1 may be out of range and is ignored.
        if (!(0 until stream.size).contains(target)) return
        val duty = stream[target]
        pinnedDay = null
        val dutyMonth = duty.localDepDate.take(7) // hop later months by moving the month
        if (dutyMonth == month) {
            step = target
        } else {
            // dataLoaded consumes this key once the new month loads and lands the step on it.
            pending = duty.key // land on this duty once the other month's data arrives
            month = dutyMonth
        }
    }

    fun jumpToToday(today: String, now: Instant? = null) {
        this.today = today
        this.now = now
        pinnedDay = null
        pending = null
        val currentMonth = today.take(7)
        // A month change leaves the step alone; the next dataLoaded picks it for the new month.
        if (month != currentMonth) month = currentMonth else step = getNearestIndex()
    }

    /**
     * Apply freshly fetched data for [month], issued by [generation], and decide the stream
     * selection.
     */
    fun dataLoaded(
        monthDuties: List<PlanDuty>,
        stream: List<PlanDuty>,
        today: String,
        now: Instant? = null,
        generation: Int,
    ) {
        // Reload of the same month and generation.
        val sameLoad = loadedMonth == month && loadedGeneration == generation
        // Today moved on while the current month is shown without a pinned day.
        val todayRolled = (
            today != this.today &&
                pinnedDay == null &&
                month == today.take(7)
        )
        // Read before the stream is replaced below, because streamDuty looks up the new stream by
        // the old step.
        val anchorKey = streamDuty?.key // anchor from the previously selected duty
        this.monthDuties = monthDuties
        this.stream = stream
        this.today = today
        this.now = now
        loadedMonth = month
        loadedGeneration = generation
        // The finally block clears pending even if choosing the step throws.
        try {
            val pendingIndex = pending?.let { wanted ->
                stream.indexOfFirst { it.key == wanted }.takeIf { it >= 0 }
            }
            step = when {
                sameLoad -> if (todayRolled) {
                    getNearestIndex()
                } else {
                    anchorKey?.let { key ->
                        stream.indexOfFirst { it.key == key }.takeIf { it >= 0 }
                    } ?: getNearestIndex()
                }
                // A pending key that is absent from the new stream falls through to the
                // month-based choice.
                pendingIndex != null -> pendingIndex
                else -> {
                    // A displayed future month steps to its first duty of the month; a past
                    // month pins its upcoming day.
                    if (month.compareTo(currentMonth) > 0) {
                        // With no duty in the future month, the step falls back to index 0.
                        stream.indexOfFirst { it.localDepDate.startsWith(month) }
                            .takeIf { it >= 0 } ?: 0
                    } else {
                        val index = getNearestIndex()
                        if (month.compareTo(currentMonth) < 0 && pinnedDay == null) {
                            pinnedDay = nextUpcomingDay(monthDuties, Int.MAX_VALUE)
                        }
                        index
                    }
                }
            }
        } finally {
            // The pending landing is consumed either way.
            pending = null
        }
    }

    val card: PlanDuty?
        get() {
            val pinned = pinnedDay ?: return streamDuty
            return dutiesOnDay(monthDuties, pinned).firstOrNull()
        }

    /** The day highlighted in the displayed month's calendar. */
    val highlightedDay: Int?
        get() {
            pinnedDay?.let { return it }
            streamDuty?.takeIf { it.localDepDate.startsWith(month) }?.let { return it.day }
            // The last two characters of today are the day, and an unparsable day gives 0.
            val todayDay = today.takeLast(2).toIntOrNull() ?: 0
            if (month == currentMonth) return todayDay
            return nextUpcomingDay(
                monthDuties,
                if (month < currentMonth) Int.MAX_VALUE else 0,
            )
        }

    /** The duty `next >` would jump to. */
    val nextPreview: PlanDuty? get() = getNextIndex()?.let(stream::getOrNull)

    /** The ISO YYYY-MM-DD date shown: the pinned day, the selection's departure date or today. */
    val displayedDate: String
        get() {
            pinnedDay?.let { return pinDate(it) }
            streamDuty?.localDepDate?.let { return it }
            return today
        }

    // MARK: Internals

    /** Day-of-month to the ISO date it points at in the displayed month. */
    private fun pinDate(day: Int): String {
        // Zero padding keeps string comparison against localDepDate correct, so day 7 gives
        // "$month-07".
        val padded = if (day < 10) "0$day" else "$day"
        return "$month-$padded"
    }

    private val currentMonth: String
        get() = today.take(7)

    private val streamDuty: PlanDuty?
        get() = stream.getOrNull(step)

    private fun getNearestIndex(): Int {
        val index = stream.indexOfFirst { duty ->
            val n = now
            val releaseStr = duty.debriefingUTC ?: duty.arrUTC // stamped moment when present
            val release = releaseStr?.let { parseUTC(it) }
            // instant-precise crossover when both moments are known; date fallback otherwise
            if (n != null && release != null) release > n else duty.localDepDate >= today
        }
        // When no duty qualifies, the step is stream.size, one past the end, so streamDuty is null
        // and the card is empty.
        return if (index < 0) stream.size else index
    }

    private fun getNextIndex(): Int? {
        pinnedDay?.let { pinned ->
            val threshold = pinDate(pinned)
            val current = card?.key
            // First duty on/after the pinned date whose key differs from the current card's key,
            // matched by key rather than by stream position.
            return stream.indexOfFirst { it.localDepDate >= threshold && it.key != current }
                .takeIf { it >= 0 }
        }
        return step + 1
    }

    private companion object {
        fun parseUTC(iso: String): Instant? = parseInternetDateTime(iso)
    }
}

fun parseInternetDateTime(iso: String): Instant? {
    // Seconds and a Z or ±hh:mm offset are required, so fractional seconds give null.
    val pattern = Regex("""\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2}(Z|[+-]\d{2}:\d{2})""")
    if (!pattern.matches(iso)) return null
    return try {
        OffsetDateTime.parse(iso).toInstant()
    } catch (_: Throwable) {
        null
    }
}
