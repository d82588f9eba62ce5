package com.caldazo.core

/**
 * 月間集計 1 行分。
 * perDiemHours / annualLeave / lhPerDiemHours / standardPerDiemHours は省略可。
 */
data class MonthlyTotals(
    var flightHours: String,
    var blockHours: String,
    var workingHours: String,
    var standby: Int,
    var dayOff: Int,
    var perDiemHours: String? = null,
    var annualLeave: Int? = null,
    var lhPerDiemHours: String? = null,
    var standardPerDiemHours: String? = null
)
