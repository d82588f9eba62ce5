package com.caldazo.app.import_

/** How a login submitted from the native form went: through, or refused with a message to show. */
sealed interface LoginSubmitOutcome {
    data object Success : LoginSubmitOutcome
    data class Failed(val message: String) : LoginSubmitOutcome
}
