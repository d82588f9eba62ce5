package com.caldazo.core

/** A fetched, not-yet-parsed duty page. [html] is the raw body; [url] is the URL
 *  actually fetched. */
data class DutyDetailResult(
    val html: String,
    val url: String,
)
