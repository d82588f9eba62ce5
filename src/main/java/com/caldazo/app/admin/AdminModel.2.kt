package com.caldazo.app.admin

import com.caldazo.core.ChangeLogPresentation
import java.time.ZoneId

/** Formats [iso] in the system time zone, or returns [whenNil] when there is no timestamp. */
fun grabTimestampLabel(iso: String?, whenNil: String): String {
    if (iso == null) return whenNil
    // Formats in the device's current zone, so the same stamp can read differently after a zone
    // change.
    return ChangeLogPresentation.stamp(iso, ZoneId.systemDefault())
}
