package com.caldazo.app.rest

import com.caldazo.core.LayoverRow

/** A layover row in the list together with its optional sleep-window preview text
 *  ([sleepPreview] is null when there is no preview to show). */
class ListItem(val row: LayoverRow, val sleepPreview: String?)
