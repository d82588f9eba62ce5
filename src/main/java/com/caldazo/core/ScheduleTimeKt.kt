@file:JvmName("ScheduleTimeKt")

package com.caldazo.core

/** Airline code plus the flight number, normalised when the number parses as an integer. */
fun canonicalFlightNo(airline: String, number: String): String =
    airline + (ScheduleTime.asciiInt(number)?.toString() ?: number)
