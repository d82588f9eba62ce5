package com.caldazo.app

/**
 * Same behaviour as ExportHomeSaveReceiptRef; both forward to exportHomeSaveReceipt.
 */
private class ExportHomeSaveReceiptAltRef(private val settings: Settings) : (String) -> Unit {
    override fun invoke(receipt: String) = exportHomeSaveReceipt(settings, receipt)
}
