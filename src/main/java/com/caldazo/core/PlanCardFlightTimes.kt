/*
 * Derives a card's report, departure and arrival times from one PlanDuty, each as a local time, a
 * Z-suffixed UTC time and an airport tag. The public constructor runs compute once and passes the
 * Triple to the private constructor, which spreads it into the fields.
 */
package com.caldazo.core

data class PlanCardFlightTimes(
    val report: PlanCardTime,
    val departure: PlanCardTime,
    val arrival: PlanCardTime
) {
    private companion object {
        private fun utc(s: String?): String =
            if (!s.isNullOrEmpty()) "${hmDash(s)}Z" else "—"

        fun compute(d: PlanDuty): Triple<PlanCardTime, PlanCardTime, PlanCardTime> {
            // A null or empty destIATA makes arrival carry the departure airport.
            val arrTag = if (!d.destIATA.isNullOrEmpty()) d.destIATA!! else d.depAirport
            val reportLocal = d.briefingLocal ?: d.depLocal

            val report = hmDash(reportLocal).let { t ->
                PlanCardTime(t, utc(d.briefingUTC ?: d.depUTC),
                    if (t == "—") "" else d.depAirport, "")
            }
            // Departure's day suffix counts from the report date; arrival's counts from departure,
            // or from report when depLocal is null.
            val departure = hmDash(d.depLocal).let { t ->
                PlanCardTime(t, utc(d.depUTC), if (t == "—") "" else d.depAirport,
                    dayOffsetSuffix(reportLocal, d.depLocal).trimSpacesAndTabs())
            }
            val arrival = hmDash(d.arrLocal).let { t ->
                PlanCardTime(t, utc(d.arrUTC), if (t == "—") "" else arrTag,
                    dayOffsetSuffix(d.depLocal ?: reportLocal, d.arrLocal).trimSpacesAndTabs())
            }
            return Triple(report, departure, arrival)
        }
    }

    constructor(d: PlanDuty) : this(compute(d))

    private constructor(t: Triple<PlanCardTime, PlanCardTime, PlanCardTime>) :
        this(t.first, t.second, t.third)
}
