/*
 * Process-wide entry point: init stores the platform configuration, and createMiniApp registers
 * each MiniApp by id in apps, where MiniAppViewModel later finds it. A MiniApp is the host's
 * handle to one app. Its open method starts GarmeviaActivity with the id as the app_id extra, and
 * close posts to closeEvent.
 */
package com.garmevia.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import com.garmevia.js.params.CustomEvent
import com.garmevia.ui.main.GarmeviaActivity
import sdk.internal.ui.main.MiniAppSettings

object Garmevia {
    /**
     * Because config is lateinit, calling getConfig before init throws.
     */
    private lateinit var config: Config
    internal val apps = HashMap<String, MiniApp>()

    fun init(config: Config) { this.config = config }
    fun getConfig() = config
    /**
     * A second call with the same appId replaces the earlier entry in apps.
     */
    fun createMiniApp(appId: String, payload: String) = MiniApp(appId, payload).also { apps[appId] = it }
}

class Config(val clientId: Long, val platformUrl: String)

fun interface CustomEventListener {
    fun handle(activity: Activity, miniApp: MiniApp, event: CustomEvent)
}

class MiniApp(val appId: String, val payload: String) {
    private var listener: CustomEventListener? = null
    val customEventListener get() = listener
    var sendCustomEvent: (String) -> Unit = {}
    internal val closeEvent = MutableLiveData<Unit>()
    internal var settings = MiniAppSettings()

    fun setCustomEventListener(listener: CustomEventListener?) { this.listener = listener }
    fun open(context: Context) = context.startActivity(Intent(context, GarmeviaActivity::class.java).putExtra("app_id", appId))
    fun close() = closeEvent.postValue(Unit)
}
