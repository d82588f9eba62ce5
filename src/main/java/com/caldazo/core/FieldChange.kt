/*
 * Describes one labelled field's change from an old to a new value.
 */
package com.caldazo.core

data class FieldChange(
    val label: String,
    val from: String,
    val to: String
) {
    /**
     * Example: label Gate, from A1, to B2 gives "Gate A1 → B2".
     */
    val text: String
        get() = "$label $from → $to"
}
