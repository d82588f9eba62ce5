package com.caldazo.app.admin

/** Purge the escrow through the model. */
internal suspend fun purgeEscrowOnly(model: AdminModel) {
    // Suspends until the model's purge finishes, so it must be called from a coroutine.
    model.purgeEscrow()
}
