/*
 * Holds a suspending block and runs it directly in the calling coroutine, returning its result.
 */
package com.caldazo.app.import_

import kotlinx.coroutines.CoroutineScope

internal class OnMainBlock(
    private val block: suspend () -> Any?,
) {
    suspend fun run(scope: CoroutineScope): Any? = block()
}
