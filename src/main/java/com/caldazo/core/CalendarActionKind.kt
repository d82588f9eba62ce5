package com.caldazo.core

/** Kind of calendar operation to apply for a roster entry. */
enum class CalendarActionKind { add, update, remove }
