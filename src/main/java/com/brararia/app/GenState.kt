package com.brararia.app

// State of a generation request as shown by the UI.
sealed class GenState {
    data object Idle : GenState()
    data object Loading : GenState()
    data object Streaming : GenState()
    data object Ready : GenState()
    /**
     * Error carries a message for the UI; other states hold none.
     */
    data class Error(val msg: String) : GenState()
}
