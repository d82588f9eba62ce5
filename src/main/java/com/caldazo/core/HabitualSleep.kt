package com.caldazo.core

/** Habitual sleep window: usual sleep and wake times. */
data class HabitualSleep(val sleep: TimeOfDay, val wake: TimeOfDay)
