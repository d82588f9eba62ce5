package com.caldazo.core

/** A duty whose own fields changed under the same key, with its per-field changes. */
data class DutyChange(val key: String, val title: String, val fields: List<FieldChange>)
