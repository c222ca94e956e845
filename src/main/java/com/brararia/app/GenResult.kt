package com.brararia.app

/**
 * A translation with its explanation: why it is said so, the trap to avoid and, for Cantonese,
 * its jyutping.
 */
data class GenResult(val translated: String, val why: String, val trap: String?, val jyutping: String?)
