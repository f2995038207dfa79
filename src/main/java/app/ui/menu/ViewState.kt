/*
 * Outcomes of a mini app load; load sets READY first, then one outcome.
 */
package app.ui.menu

enum class ViewState { READY, NO_INTERNET, LOAD_ERROR, NO_APP, INIT_WEBVIEW }
