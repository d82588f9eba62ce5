package com.caldazo.core

/** Color token for a plan card. */
sealed interface PlanCardColorToken {
    /** A slot colored by its kind. */
    data class Slot(val kind: PlanDutyKind, val loggable: Boolean) : PlanCardColorToken

    /** A card needing review. */
    data object Review : PlanCardColorToken
}
