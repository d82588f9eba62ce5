package com.caldazo.app.admin

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/** Shares a local file via FileProvider. [title] is the system share-sheet
 *  caption; [text] is optional text passed in EXTRA_TEXT. */
fun shareFile(context: Context, file: File, mime: String, title: String, text: String? = null) {
    // The authority must match a FileProvider declared by the app, and the file must lie under a
    // path it exposes, or this throws.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val send = Intent(Intent.ACTION_SEND).apply {
        type = mime
        putExtra(Intent.EXTRA_STREAM, uri)
        if (text != null) putExtra(Intent.EXTRA_TEXT, text)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // NEW_TASK lets this start from a non-Activity context.
    context.startActivity(Intent.createChooser(send, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
