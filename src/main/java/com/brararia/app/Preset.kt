/*
 * Pairs an id and label with the endpoint URL and model it supplies.
 */
package com.brararia.app

data class Preset(val id: String, val label: String, val baseUrl: String, val model: String)
