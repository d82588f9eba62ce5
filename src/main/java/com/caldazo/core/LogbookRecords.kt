/*
 * Maps generic database rows into domain records (PlanDuty, MonthlyTotals and CalendarDutyEntry)
 * and decodes DutyStatus and EntrySource text. Each mapper reads columns by snake_case name inside
 * with(row). It uses string and int for required columns and the OrNull accessors for optional
 * ones. On unknown text the decoders throw IllegalStateException through error instead of
 * returning null, so one bad status value fails the whole row.
 */
package com.caldazo.core

// Mappers from database rows to record types.

/**
 * Row mappers: from the data layer's generic [Row] to the domain
 * record types.
 */

fun decodeStatus(raw: String): DutyStatus =
    DutyStatus.from(raw) ?: error("invalid DutyStatus '$raw'")

/**
 * Like decodeStatus, any text that EntrySource.from rejects throws, with the raw value in the
 * message.
 */
fun decodeSource(raw: String): EntrySource =
    EntrySource.from(raw) ?: error("invalid EntrySource '$raw'")

fun planDutyFromRow(row: Row): PlanDuty = with(row) {
    // Only flight_no, local_dep_date, dep_airport and duty_type are read as required; every other
    // column may come back null.
    PlanDuty(
        flightNo = string("flight_no"),
        localDepDate = string("local_dep_date"),
        depAirport = string("dep_airport"),
        destIATA = stringOrNull("dest_iata"),
        dutyType = string("duty_type"),
        loggedFlightMin = intOrNull("logged_flight_min"),
        briefingUTC = stringOrNull("briefing_utc"),
        debriefingUTC = stringOrNull("debriefing_utc"),
        depUTC = stringOrNull("dep_utc"),
        arrUTC = stringOrNull("arr_utc"),
        briefingLocal = stringOrNull("briefing_local"),
        debriefingLocal = stringOrNull("debriefing_local"),
        depLocal = stringOrNull("dep_local"),
        arrLocal = stringOrNull("arr_local"),
        tailNo = stringOrNull("tail_no"),
        nonFlightCode = stringOrNull("non_flight_code"),
        myQualifier = stringOrNull("my_qualifier")
    )
}

fun monthlyTotalsFromRow(row: Row): MonthlyTotals = with(row) {
    // Standby and day-off counts are required ints, while the hour totals stay strings and are
    // never converted to numbers.
    MonthlyTotals(
        flightHours = string("flight_hours"),
        blockHours = string("block_hours"),
        workingHours = string("working_hours"),
        standby = int("standby_count"),
        dayOff = int("day_off_count"),
        perDiemHours = stringOrNull("per_diem_hours"),
        annualLeave = intOrNull("annual_leave_count"),
        lhPerDiemHours = stringOrNull("lh_per_diem_hours"),
        standardPerDiemHours = stringOrNull("standard_per_diem_hours")
    )
}

/** Reads a calendar entry from a row. */
fun calendarDutyEntryFromRow(row: Row): CalendarDutyEntry = with(row) {
    // The status column goes through decodeStatus, so unknown status text makes this mapper throw.
    CalendarDutyEntry(
        flightNo = string("flight_no"),
        localDepDate = string("local_dep_date"),
        depAirport = string("dep_airport"),
        arrAirport = stringOrNull("arr_airport"),
        dutyType = string("duty_type"),
        nonFlightCode = stringOrNull("non_flight_code"),
        briefingUTC = stringOrNull("briefing_utc"),
        depUTC = stringOrNull("dep_utc"),
        arrUTC = stringOrNull("arr_utc"),
        debriefingUTC = stringOrNull("debriefing_utc"),
        status = decodeStatus(string("status")),
        scheduledFlightMin = intOrNull("scheduled_flight_min"),
        dutyMeaning = stringOrNull("duty_meaning"),
        briefingLocal = stringOrNull("briefing_local"),
        depLocal = stringOrNull("dep_local"),
        arrLocal = stringOrNull("arr_local"),
        debriefingLocal = stringOrNull("debriefing_local"),
        acType = stringOrNull("ac_type"),
        tailNo = stringOrNull("tail_no"),
        myQualifier = stringOrNull("my_qualifier")
    )
}
