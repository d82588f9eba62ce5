package com.caldazo.app.export

/**
 * Tag string for this file's log output.
 */
private const val TAG = "CaldaZo"
