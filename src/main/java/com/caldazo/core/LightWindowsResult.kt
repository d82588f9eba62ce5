package com.caldazo.core

/** Seek and avoid light windows. */
data class LightWindowsResult(val seek: RestWindow, val avoid: RestWindow)
