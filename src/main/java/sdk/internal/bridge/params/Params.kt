/*
 * Plain value holders that the bridge fills from page JSON and passes to handlers. LocationParams
 * is Serializable, so it can travel as an intent extra to the map screen. ErrorInfo nests its
 * buttons, each pairing an id with a label.
 */
package sdk.internal.bridge.params

import java.io.Serializable

class ActionSheet(val items: List<String>)

class AppParams(val title: String? = null, val backgroundColor: String? = null)

class ErrorInfo(val requestId: String, val title: String, val message: String, val buttons: List<Button>) {
    class Button(val id: String, val text: String)
}

class HapticFeedback(val style: Style) {
    enum class Style { LIGHT, MEDIUM, HEAVY }
}

class ImageRequest(val color: String)

class LocationParams(val requestId: String, val latitude: Double, val longitude: Double, val name: String) : Serializable

class NavigationRequest(val appId: String)

class ShowOptions(val requestId: String, val title: String, val text: String)

class TabBar(val items: List<String>)
