package com.caldazo.core

/**
 * Where the portal session sits, per [PortalSession.state].
 *
 * [rawValue] is the string spelling of each state ("login-ide" etc).
 */
public enum class PortalState(public val rawValue: String) {
    blank("blank"), // pre-navigation: about:blank or no host yet
    timeout("timeout"),
    ide("ide"),
    login("login"),
    /**
     * The raw spelling "login-ide" differs from the constant name.
     */
    loginIDE("login-ide"),
    schedule("schedule"),
    other("other");

    public val isLoginForm: Boolean get() = this == login || this == loginIDE

    public companion object {
        /**
         * Returns null for any spelling not listed.
         */
        public fun from(raw: String): PortalState? = entries.firstOrNull { it.rawValue == raw }
    }
}
