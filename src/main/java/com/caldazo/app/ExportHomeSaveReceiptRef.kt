package com.caldazo.app

/**
 * Named function object wrapping exportHomeSaveReceipt for settings.
 */
private class ExportHomeSaveReceiptRef(private val settings: Settings) : (String) -> Unit {
    override fun invoke(receipt: String) = exportHomeSaveReceipt(settings, receipt)
}
