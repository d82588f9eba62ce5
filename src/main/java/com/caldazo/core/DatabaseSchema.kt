package com.caldazo.core

/**
 * Normalizes a stored date to one form by replacing every `/` with `-`,
 * so `yyyy/mm/dd` and `yyyy-mm-dd` compare equal.
 */
fun normalizedDatabaseDate(value: String) = value.replace("/", "-")
