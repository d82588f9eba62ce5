/*
 * Page states a driver's waitUntil blocks on, each holding the values that identify that page.
 */
package com.caldazo.core

sealed interface PortalCondition {
    data class ScheduleGridReady(
        val companyID: String,
        val monthValue: String,
        val monthTitle: String,
    ) : PortalCondition

    data class DutyDetailReady(val companyID: String) : PortalCondition

    /**
     * Also keyed by arrival airport, unlike the duty page condition.
     */
    data class FlightDetailReady(val companyID: String, val arrAirport: String) : PortalCondition
}
