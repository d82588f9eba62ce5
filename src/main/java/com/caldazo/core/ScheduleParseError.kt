package com.caldazo.core

/** Error raised when a schedule page cannot be turned into duties. */
class ScheduleParseError(override val message: String) : Exception(message) {
    val description: String get() = message

    /**
     * Equality and hash use only the message, so errors with the same text are equal.
     */
    override fun equals(other: Any?): Boolean = other is ScheduleParseError && other.message == message
    override fun hashCode(): Int = message.hashCode()
}
