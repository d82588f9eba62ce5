package com.caldazo.app.bus

/** A login ID together with its password for the bus schedule page. */
data class BusCredential(val user: String, val password: String)
