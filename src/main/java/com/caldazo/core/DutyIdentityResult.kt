package com.caldazo.core

/** One identity line of a duty: its label and value. */
data class DutyIdentityResult(val label: String, val value: String)
