/*
 * Carries a page's custom event as the raw JSON object text.
 */
package com.garmevia.js.params

class CustomEvent(val data: String)
