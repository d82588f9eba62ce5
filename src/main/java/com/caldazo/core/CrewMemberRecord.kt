/*
 * Holds one crew_member row, keyed by flight number, local departure date and departure airport,
 * and builds it from a database row.
 */
package com.caldazo.core

/** A crew-member row — one crew member on one flight. */
data class CrewMemberRecord(
    var flightNo: String,
    var localDepDate: String,
    var depAirport: String,
    var position: String? = null,
    var companyID: String? = null,
    var nameEN: String? = null,
    var nameZH: String? = null,
    var alsoKnownAs: String? = null,
    var qualifier: String? = null,
) {
    companion object {
        /**
         * CrewMemory's shared-duty query also names this table directly.
         */
        const val databaseTableName: String = "crew_member"

        /**
         * Key columns are read with string and the rest with stringOrNull, matching which
         * properties are nullable.
         */
        fun fromRow(row: Row) = CrewMemberRecord(
            flightNo = row.string("flight_no"),
            localDepDate = row.string("local_dep_date"),
            depAirport = row.string("dep_airport"),
            position = row.stringOrNull("position"),
            companyID = row.stringOrNull("company_id"),
            nameEN = row.stringOrNull("name_en"),
            nameZH = row.stringOrNull("name_zh"),
            alsoKnownAs = row.stringOrNull("also_known_as"),
            qualifier = row.stringOrNull("qualifier"),
        )
    }
}
