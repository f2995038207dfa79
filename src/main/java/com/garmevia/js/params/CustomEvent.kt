package com.garmevia.js.params

/** What the page sent with GarmeViaWebAppCustomEvent: its data as JSON text. */
class CustomEvent(val data: String)
