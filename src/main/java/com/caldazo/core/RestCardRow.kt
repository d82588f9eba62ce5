package com.caldazo.core

/** One row of the rest card: label and value. */
data class RestCardRow(val label: String, val value: String)
