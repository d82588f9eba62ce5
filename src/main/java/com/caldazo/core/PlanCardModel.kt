package com.caldazo.core

data class PlanCardModel(
    val headline: String,
    val routeSubheadline: String?,
    val bodyRows: List<PlanCardRow>,
    val colorToken: PlanCardColorToken,
    val detail: PlanCardDetail,
    val flightTimes: PlanCardFlightTimes?
) {
    private companion object {
        /**
         * Each branch of the when must assign all four vals, so a new PlanDutyKind will not
         * compile until it gets a branch here.
         */
        fun build(duty: PlanDuty, showsDetail: Boolean): PlanCardModel {
            val headline: String
            val subheadline: String?
            val rows: List<PlanCardRow>
            val flightTimes: PlanCardFlightTimes?
            when (duty.kind) {
                PlanDutyKind.flight -> {
                    headline = duty.displayFlightNo
                    subheadline = duty.routeText
                    val briefingLocal = duty.briefingLocal ?: duty.depLocal
                    val debriefingLocal = duty.debriefingLocal ?: duty.arrLocal
                    val brief = hmDash(briefingLocal)
                    val debrief = hmDash(debriefingLocal)
                    // The arrival airport falls back to the departure airport when destIATA is
                    // null or empty.
                    val arrTag = if (duty.destIATA.isNullOrEmpty()) duty.depAirport else duty.destIATA!!
                    // The END tag carries the day offset: briefing on the 1st and debriefing on
                    // the 2nd turns tag "XYZ" into "XYZ +1".
                    rows = listOf(
                        PlanCardRow("START", brief, timeAnnotation(brief, duty.depAirport)),
                        PlanCardRow(
                            "END", debrief,
                            timeAnnotation(debrief, arrTag + dayOffsetSuffix(briefingLocal, debriefingLocal))
                        )
                    )
                    flightTimes = PlanCardFlightTimes(duty)
                }
                PlanDutyKind.sim -> {
                    headline = planCardRawCode(duty)
                    subheadline = null
                    val start = hmDash(duty.briefingLocal ?: duty.depLocal)
                    val end = hmDash(duty.debriefingLocal ?: duty.arrLocal)
                    rows = listOf(
                        PlanCardRow("BRIEFING", start, timeAnnotation(start, duty.depAirport)),
                        PlanCardRow("DEBRIEFING", end),
                        PlanCardRow("SIMULATOR", duty.tailNo ?: "—")
                    )
                    flightTimes = null
                }
                PlanDutyKind.standby, PlanDutyKind.ground, PlanDutyKind.dayoff,
                PlanDutyKind.leave, PlanDutyKind.unknown -> {
                    headline = planCardRawCode(duty)
                    subheadline = null
                    val start = hmDash(duty.depLocal)
                    val end = hmDash(duty.arrLocal)
                    // END is annotated with the trimmed day offset alone, so it shows "+1" only
                    // when the dates differ. Same-day ends get no annotation.
                    rows = listOf(
                        PlanCardRow("START", start, timeAnnotation(start, duty.depAirport)),
                        PlanCardRow("END", end, timeAnnotation(end, dayOffsetSuffix(duty.depLocal, duty.arrLocal)))
                    )
                    flightTimes = null
                }
            }
            // Unknown kinds are flagged for review. The flag in Slot is true only for flights
            // whose qualifier is loggable.
            val colorToken = if (duty.kind == PlanDutyKind.unknown) PlanCardColorToken.Review else
                PlanCardColorToken.Slot(duty.kind, duty.kind == PlanDutyKind.flight && isLoggableQualifier(duty.myQualifier))
            val detail = if (showsDetail) {
                if (duty.kind == PlanDutyKind.flight) PlanCardDetail.flight else PlanCardDetail.nonFlight
            } else {
                PlanCardDetail.none
            }
            return PlanCardModel(headline, subheadline, rows, colorToken, detail, flightTimes)
        }
    }

    constructor(duty: PlanDuty, showsDetail: Boolean) : this(build(duty, showsDetail))

    private constructor(m: PlanCardModel) : this(
        m.headline, m.routeSubheadline, m.bodyRows, m.colorToken, m.detail, m.flightTimes
    )
}
