/*
 * Loads a mini app's platform record and exposes the outcome as a ViewState. load sets READY,
 * checks connectivity, and then fetches platformUrl/apps/<appId> on a background thread. The
 * parsed record is stored on the shared MiniApp so that other screens can read it. The factory
 * supplies the app id, because the view model needs it at construction.
 */
package sdk.internal.ui.main

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.ui.menu.ViewState
import com.garmevia.sdk.Garmevia
import com.garmevia.sdk.MiniApp
import org.json.JSONObject
import sdk.internal.data.storage.CacheManager
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/** A mini app's record at the platform: `{"id", "name", "url", "logo", "orientation", "draws_under_status_bar"}`. */
class MiniAppSettings(json: JSONObject = JSONObject()) {
    /**
     * Missing keys fall back to 0, false and empty strings, so the default instance has empty
     * info.
     */
    val orientation = json.optInt("orientation")
    val drawsUnderStatusBar = json.optBoolean("draws_under_status_bar")
    val info = MiniAppInfo(json.optString("id"), json.optString("name"), json.optString("url"), json.optString("logo"))
}

class MiniAppInfo(val appId: String, val name: String, val url: String, val logo: String)

class MiniAppViewModel(application: Application, @JvmField val appId: String) : AndroidViewModel(application) {
    /**
     * Reuses the MiniApp registered by createMiniApp; an unknown id gets a fresh one with an empty
     * payload.
     */
    val miniApp = Garmevia.apps.getOrPut(appId) { MiniApp(appId, "") }
    val viewState = MutableLiveData<ViewState>()
    val closeEvent get() = miniApp.closeEvent
    val miniappSettings get() = miniApp.settings

    init { load() }

    fun miniAppInfo() = miniappSettings.info
    fun logoUrl() = miniAppInfo().logo
    fun drawsUnderStatusBar() = miniappSettings.drawsUnderStatusBar
    fun urlCache() = CacheManager(getApplication())

    fun load() {
        // setValue requires the main thread, so load, and therefore construction, must run there;
        // the background result is sent with postValue.
        viewState.value = ViewState.READY
        val connectivity = getApplication<Application>().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (connectivity.activeNetworkInfo?.isConnected != true) { viewState.value = ViewState.NO_INTERNET; return }
        thread {
            viewState.postValue(try {
                val connection = URL("${Garmevia.getConfig().platformUrl}/apps/$appId").openConnection() as HttpURLConnection
                // A 404 gives NO_APP. Any other status is read as a body, and a failure while
                // reading or parsing it, like any connection error, gives LOAD_ERROR.
                if (connection.responseCode == 404) ViewState.NO_APP else {
                    miniApp.settings = MiniAppSettings(JSONObject(connection.inputStream.reader().readText()))
                    ViewState.INIT_WEBVIEW
                }
            } catch (e: Exception) { ViewState.LOAD_ERROR })
        }
    }
}

class MiniAppViewModelFactory(private val application: Application, private val appId: String) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>) = MiniAppViewModel(application, appId) as T
}
