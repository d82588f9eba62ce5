package com.caldazo.core

/** Per-segment bus matcher — checks whether a bus's time on a given day falls inside a window of any flight it lists. */
class BusMatcher(flights: List<BusFlight>) {
    /**
     * Flights with the same key pool their windows; blank keys are dropped.
     */
    private val windows: Map<String, List<BusWindow>> = buildMap<String, MutableList<BusWindow>> {
        for (f in flights) {
            val key = CrewBus.flightKey(f.flightNo)
            if (key.isEmpty()) continue
            getOrPut(key) { mutableListOf() }.addAll(CrewBusPage.windows(f))
        }
    }

    fun matches(bus: CrewBus, on: String): Boolean {
        // Windows are compared as strings, so they must share this "dayThh:mm" shape to order
        // chronologically.
        val ts = "${on}T${bus.time}"
        for (code in bus.flights) {
            val flightWindows = windows[CrewBus.flightKey(code)] ?: continue
            if (flightWindows.isEmpty()) continue
            for (w in flightWindows) if (w.from <= ts && ts <= w.to) return true
        }
        return false
    }
}
