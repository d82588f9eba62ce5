package com.caldazo.core

/** The single trip captain — the crew member whose position is PIC. */
data class PlanCaptain(val name: String, val isOwner: Boolean)
