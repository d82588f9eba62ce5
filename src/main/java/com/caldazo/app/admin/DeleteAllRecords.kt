package com.caldazo.app.admin

/** Run the model's delete-all action. */
internal suspend fun deleteAllRecords(model: AdminModel) {
    // Suspends until the model's delete-all finishes, so it must be called from a coroutine.
    model.deleteAll()
}
