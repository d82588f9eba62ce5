package com.caldazo.core

/** Keeps a copy of every grabbed page; [record] returns the copy's id. */
interface GrabEscrow {
    suspend fun record(html: String, url: String, source: GrabSource): String
}
