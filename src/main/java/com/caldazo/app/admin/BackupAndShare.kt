package com.caldazo.app.admin

import android.content.Context

/** Write a backup through the model and share the resulting file. */
internal suspend fun backupAndShare(model: AdminModel, context: Context) {
    val url = model.backup()
    // Nothing is shared when backup returns null.
    if (url != null) {
        shareFile(context, url, "application/octet-stream", "Back up EagleCrew")
    }
}
