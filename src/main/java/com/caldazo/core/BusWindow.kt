package com.caldazo.core

/** When crew buses for a flight may run: "yyyy-MM-ddTHH:mm" stamps, inclusive. */
data class BusWindow(val from: String, val to: String)
