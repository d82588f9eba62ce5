/*
 * Mutable record of one calendar choice: its id, title and detail text.
 */
package com.caldazo.core

data class CalendarOption(var id: String, var title: String, var detail: String)
