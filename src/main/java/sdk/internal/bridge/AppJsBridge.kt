/*
 * Receives calls from the web page through a JavaScript interface and turns each one into a single
 * BridgeHandler call with typed parameters built from the JSON. The page's type name has its
 * GarmeViaWebApp prefix removed and then selects a branch. The request_id is read for every type
 * and passed on to the handlers that take one. Parsing and dispatch both happen on the UI thread.
 */
package sdk.internal.bridge

import android.app.Activity
import android.webkit.JavascriptInterface
import app.bridge.BridgeHandler
import com.garmevia.js.params.CustomEvent
import org.json.JSONObject
import sdk.internal.bridge.params.*

/** The page calls `GarmeviaJs.send(type, JSON.stringify(data))`; an unknown type, or data that does not fit it, is ignored. */
class AppJsBridge(private val activity: Activity, private val handler: BridgeHandler) {

    @JavascriptInterface
    fun send(type: String, data: String) = activity.runOnUiThread {
        // The try also wraps the handler calls, so an exception thrown inside any handler is
        // dropped. A type that lacks the prefix, such as Close, still matches.
        try { dispatch(type.removePrefix("GarmeViaWebApp"), JSONObject(data)) } catch (e: Exception) { }
    }

    private fun dispatch(type: String, json: JSONObject): Unit = with(handler) {
        // optString yields an empty string when the page sends no request_id.
        val id = json.optString("request_id")
        // optString with a null fallback leaves AppParams fields null when their keys are absent.
        // A haptic style such as light is upper-cased to LIGHT before Enum.valueOf.
        when (type) {
            "GetInitData" -> getToken(id)
            "SaveToken" -> saveToken(json.getString("token"))
            "ClearToken" -> clearToken(id)
            "Close" -> close()
            "ShowConfirmBox" -> showConfirmBox(ShowOptions(id, json.getString("title"), json.getString("text")))
            "OpenMiniApp" -> navigate(NavigationRequest(json.getString("app_id")))
            "SetTabBar" -> setTabBar(TabBar(json.strings("items")))
            "SetNavigationBar" -> setNavigationBar(AppParams(json.optString("title", null), json.optString("background_color", null)))
            "SetActionButtons" -> setActionButtons(ImageRequest(json.getString("color")))
            "ShowLoading" -> showLoading(json.getBoolean("show"))
            "OpenQRCodeReader" -> openQrCodeReader()
            "ShowActionSheet" -> showActionSheet(ActionSheet(json.strings("items")))
            "HapticFeedback" -> haptic(HapticFeedback(HapticFeedback.Style.valueOf(json.getString("style").uppercase())))
            "GetLocation" -> requestLocation(id)
            "ShowAlert" -> showAlert(ErrorInfo(id, json.getString("title"), json.getString("message"), json.getJSONArray("buttons").let { a ->
                List(a.length()) { a.getJSONObject(it).run { ErrorInfo.Button(getString("id"), getString("text")) } }
            }))
            "ShowImages" -> showImages(json.strings("images"))
            "StorageGet" -> getStorageKeys(id, json.strings("keys").toTypedArray())
            "StorageGetKeys" -> getStorageRange(id, json.getInt("index"), json.getInt("count"))
            "StorageSet" -> setStorageValue(id, json.getString("key"), json.get("value"))
            "StorageRemove" -> removeStorageValue(id, json.getString("key"))
            "StorageClear" -> clearStorage(id)
            "SetClipboard" -> copyToClipboard(id, json.getString("data"))
            "GetClipboard" -> readClipboard(id)
            "GetSystemInfo" -> getSystemInfo(id)
            "GetAppInfo" -> getAppInfo()
            "ChooseLocation" -> chooseLocation(id)
            "OpenLocation" -> openLocation(LocationParams(id, json.getDouble("latitude"), json.getDouble("longitude"), json.optString("name")))
            "CustomEvent" -> dispatchEvent(CustomEvent(json.toString()))
        }
    }

    // Reads a JSON array of strings into a list in order; for example, ["Home","Cart"] gives Home
    // then Cart.
    private fun JSONObject.strings(key: String) = getJSONArray(key).let { a -> List(a.length()) { a.getString(it) } }
}
