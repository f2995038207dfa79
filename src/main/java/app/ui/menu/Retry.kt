/*
 * Two retry click listeners that inherit RetryOnLoadError's reload unchanged and differ only in
 * type.
 */
package app.ui.menu

import com.garmevia.ui.main.GarmeviaActivity
import sdk.internal.ui.main.RetryOnLoadError

class RetryOnInternetError(activity: GarmeviaActivity) : RetryOnLoadError(activity)

class RetryOnMiniAppError(activity: GarmeviaActivity) : RetryOnLoadError(activity)
