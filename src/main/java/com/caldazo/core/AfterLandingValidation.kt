package com.caldazo.core

/**
 * Pure-data validation of an assembled
 * [LogbookEntryRepository.AfterLandingInput].
 *
 * Every rule has a stable `field` token so the UI can locate the
 * offending value.
 */
object AfterLandingValidation {
    /** One validation rule's diagnostic. */
    data class Error(
        /** A stable token for the offending field — e.g. "night_min",
         *  "ifr_actual_min". */
        var field: String,
        /** Plain-English description: "Night 2:00 exceeds total 1:00". */
        var message: String,
    )

    /**
     * Validate the input. Empty list means save is OK; non-empty lists
     * the reasons, in a stable order.
     */
    fun validate(input: LogbookEntryRepository.AfterLandingInput): List<Error> {
        /**
         * Every rule runs and errors accumulate, so one input can report several problems.
         */
        val errors = mutableListOf<Error>()
        /**
         * Total is not checked itself. With total 0, any positive night, IFR, rest or crew value
         * fails.
         */
        val total = input.totalMin

        // 1. night ≤ total
        if (input.nightMin > total) {
            errors += Error(
                field = "night_min",
                message = "Night ${hhmm(input.nightMin)} exceeds total ${hhmm(total)}",
            )
        }

        // 2. ifr ≤ total
        if (input.ifrMin > total) {
            errors += Error(
                field = "ifr_min",
                message = "IFR ${hhmm(input.ifrMin)} exceeds total ${hhmm(total)}",
            )
        }

        // 3. rest ≤ total
        if (input.restMin > total) {
            errors += Error(
                field = "rest_min",
                message = "Rest ${hhmm(input.restMin)} exceeds total ${hhmm(total)}",
            )
        }

        // 4. ifr_actual + ifr_simulated ≤ ifr
        if (input.ifrActualMin + input.ifrSimulatedMin > input.ifrMin) {
            // The sum is compared to IFR, not total. The token is "ifr_actual_min" even when the
            // simulated part causes the excess.
            errors += Error(
                field = "ifr_actual_min",
                message = "Actual + simulated IFR ${hhmm(input.ifrActualMin + input.ifrSimulatedMin)} exceeds IFR ${hhmm(input.ifrMin)}",
            )
        }

        // 5. Crew-position fields each ≤ total. Multiple can fail.
        val crew = listOf(
            "pic_min" to input.picMin,
            "sic_min" to input.sicMin,
            "picus_min" to input.picusMin,
            "dual_min" to input.dualMin,
        )
        for ((field, value) in crew) {
            if (value > total) {
                // "pic_min" becomes "PIC" and "picus_min" becomes "PICUS".
                val label = field.replace("_min", "").uppercase()
                errors += Error(
                    field = field,
                    message = "$label ${hhmm(value)} exceeds total ${hhmm(total)}",
                )
            }
        }

        // 6. Night = 0 ⇒ no night takeoffs or landings.
        if (input.nightMin == 0) {
            if (input.toNight > 0) {
                errors += Error(
                    field = "to_night",
                    message = "Night takeoff recorded with no night time",
                )
            }
            if (input.ldgNight > 0) {
                errors += Error(
                    field = "ldg_night",
                    message = "Night landing recorded with no night time",
                )
            }
        }

        return errors
    }
}
