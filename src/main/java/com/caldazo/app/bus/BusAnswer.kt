package com.caldazo.app.bus

/** One answer from the asker: the credential it produced and whether to remember it. */
data class BusAnswer(val credential: BusCredential, val save: Boolean)
