/*
 * Closed set of speech states, each a singleton data object.
 */
package com.brararia.app

sealed class TtsState { data object None : TtsState(); data object Loading : TtsState(); data object Remote : TtsState(); data object System : TtsState(); data object Failed : TtsState() }
