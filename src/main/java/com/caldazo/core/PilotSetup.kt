package com.caldazo.core

/**
 * The pilot setup: the owner's [companyID], roster [name] and home [base].
 */
data class PilotSetup(
    var companyID: String,
    var name: String,
    var base: String,
) {
    /** A company ID is the minimum needed to identify and match you. */
    val isComplete: Boolean get() = companyID.trim().isNotEmpty()
}
