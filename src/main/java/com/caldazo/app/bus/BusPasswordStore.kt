package com.caldazo.app.bus

/** Where the password is remembered between refreshes. */
interface BusPasswordStore {
    /**
     * accepted ignores the result and clears the pending password either way.
     */
    fun save(password: String): Boolean
    fun get(): String?
    fun delete()
}
