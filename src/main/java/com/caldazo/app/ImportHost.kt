package com.caldazo.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Holds the state of the running import and its completion note. */
class ImportHost(private val settings: Settings) {
    data class Request(
        val companyID: String,
        val base: String,
        val targetMonth: String,
        val monthCount: Int,
    )
    var request by mutableStateOf<Request?>(null)
        private set
    var folded by mutableStateOf(false)
    var progress by mutableDoubleStateOf(0.0)
    var closedCount by mutableIntStateOf(0)
        private set
    var note by mutableStateOf<Note?>(null)
    var exportRequested by mutableStateOf(false)
    var wentToExport by mutableStateOf(false)
    private var onClose: () -> Unit = {}

    /** A note shows its export link only when it offers one and export
     *  is configured (provider and calendar picked). */
    fun showsExport(note: Note): Boolean =
        note.offersExport && listOf("export.provider", "export.calendarID").all {
            // Both keys must hold non-empty values; either one empty hides the link.
            settings.getString(it).isNotEmpty()
        }

    /** Notes that show an export link stay up longer. */
    fun noteSeconds(note: Note): Long =
        if (showsExport(note)) 10 else 6

    data class Note(
        val text: String,
        val offersExport: Boolean = false,
        val isProblem: Boolean = false,
    )

    fun open(request: Request, onClose: () -> Unit) {
        this.request = request
        this.onClose = onClose
        /**
         * Opening leaves note, closedCount and the export flags as they were.
         */
        folded = false
        progress = 0.0
    }

    fun close(note: Note? = null) {
        // Passing no note clears any earlier one.
        this.note = note
        wentToExport = false
        request = null
        folded = false
        onClose()
        // Reset after the call, so a second close cannot run the same callback again.
        onClose = {}
        // Grows on every close, with or without a note.
        closedCount += 1
    }
}
