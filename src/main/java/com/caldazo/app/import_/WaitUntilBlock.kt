/*
 * Maps each page condition variant to the matching driver wait, all run against the driver's main
 * page.
 */
package com.caldazo.app.import_

import com.caldazo.core.PortalCondition

/** Waits until the page satisfies the given condition. */
internal class WaitUntilBlock(
    private val condition: PortalCondition,
    private val driver: WebPageDriver,
) {
    suspend fun run() {
        when (condition) {
            is PortalCondition.ScheduleGridReady ->
                driver.waitScheduleGridReady(condition.companyID, condition.monthValue, condition.monthTitle)
            is PortalCondition.FlightDetailReady ->
                driver.waitFlightDetailReady(driver.main, condition.companyID, condition.arrAirport, "", "")
            is PortalCondition.DutyDetailReady ->
                driver.waitDutyDetailReady(driver.main, condition.companyID)
        }
    }
}
