/*
 * An error carrying a message and a retryable flag, which defaults to true.
 */
package com.brararia.app

class YikoException(message: String, val retryable: Boolean = true) : Exception(message)
