/*
 * Strips crew cards from grabbed HTML, saves the redacted copy through RawGrabStore, then records
 * it in the queue database inside a transaction. It returns the saved id in upper case.
 */
package com.caldazo.core

import java.io.File

class DefaultGrabEscrow(
    private val queue: Db,
    private val directory: File? = null,
) : GrabEscrow {
    override suspend fun record(html: String, url: String, source: GrabSource): String {
        val redacted = PIIStrip.stripCrewCards(html).html
        val id = RawGrabStore.save(redacted, url, source, directory).id.toString().uppercase()
        queue.transaction { LogbookEntryRepository.recordRawGrab(id, redacted, url, source.rawValue, it) }
        return id
    }
}
