package com.caldazo.app.admin

import android.content.Context
import android.net.Uri

/** Restore from the document at [uri]. */
internal suspend fun restoreFromUri(model: AdminModel, uri: Uri, context: Context) {
    // The context only supplies the content resolver for reading the document.
    model.restoreFrom(uri, context.contentResolver)
}
