package com.caldazo.core

/** One duty page to fetch. [detailURL] is the stored duty-detail token that [url]
 *  was built from. */
data class DutyDetailRequest(
    val url: String,
    val companyID: String,
    val detailURL: String,
)
