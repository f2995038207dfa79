/*
 * Builds JavaScript statements that raise a GarmeViaWebAppEvent on the page's window, each
 * carrying a type and a JSON payload.
 */
package sdk.internal.bridge

import android.location.Location
import org.json.JSONObject
import sdk.internal.ui.main.MiniAppInfo

object ScriptBuilder {
    /**
     * data is inserted as a raw JavaScript expression and type is placed inside single quotes, so
     * data must already be valid JSON. For example, buildSuccess("7") yields detail {type:
     * 'GarmeViaWebAppSuccess', data: {"request_id":"7","success":true}}.
     */
    fun buildEvent(type: String, data: String) =
        "window.dispatchEvent(new window.CustomEvent('GarmeViaWebAppEvent', {bubbles: false, cancelable: false, detail: {type: '$type', data: $data}}))"

    fun buildSuccess(requestId: String) = buildEvent("GarmeViaWebAppSuccess", "${JSONObject().put("request_id", requestId).put("success", true)}")

    /**
     * A null location sends error_type client_error in place of coordinates.
     */
    fun buildLocation(requestId: String, location: Location?) = buildEvent("GarmeViaWebAppGetLocation", "${JSONObject().put("request_id", requestId).apply {
        if (location == null) put("error_type", "client_error") else put("latitude", location.latitude).put("longitude", location.longitude)
    }}")

    /**
     * request_id is put after the map's entries, so it replaces any request_id key already in
     * info.
     */
    fun buildSystemInfo(requestId: String, info: Map<String, Any>) =
        buildEvent("GarmeViaWebAppGetSystemInfo", "${JSONObject(info).put("request_id", requestId)}")

    fun buildAppInfo(info: MiniAppInfo) = buildEvent("GarmeViaWebAppGetAppInfo",
        "${JSONObject().put("app_id", info.appId).put("name", info.name).put("url", info.url).put("logo", info.logo)}")
}
