/*
 * Sealed exception hierarchy whose single case reports a session timeout.
 */
package com.caldazo.core

sealed class PortalGrabError(message: String) : Exception(message) {
    data object SessionTimeout : PortalGrabError("sessionTimeout")
}
