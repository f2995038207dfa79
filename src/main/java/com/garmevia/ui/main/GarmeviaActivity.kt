/*
 * Runs one mini app inside a WebView and acts as the native end of its JavaScript bridge. onCreate
 * builds the chrome and observes the view model's viewState. On INIT_WEBVIEW it configures the
 * WebView, exposes AppJsBridge as window.GarmeviaJs and loads a page. Each BridgeHandler override
 * does its native work (tokens, storage, clipboard, dialogs, location, child screens) and answers
 * by evaluating a script that dispatches a 'GarmeViaWebAppEvent' CustomEvent on window, usually
 * echoing the caller's request id. Results from child activities and permission prompts are
 * forwarded to ActivityResultLauncher and PermissionHelper, which call the listeners set just
 * before each launch. The page URL is saved on destroy so the next open resumes there.
 */
package com.garmevia.ui.main

import android.Manifest
import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Point
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.ProgressBar
import androidx.core.app.ActivityCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.garmevia.garmevia.R
import com.garmevia.js.params.CustomEvent
import com.garmevia.sdk.Garmevia
import com.garmevia.ui.gallery.GalleryActivity
import com.garmevia.ui.map.GarmeviaMapActivity
import com.garmevia.ui.qrscanner.QRScannerActivity
import com.garmevia.ui.view.ActionButtonsView
import com.garmevia.ui.view.GarmeviaAppBar
import com.garmevia.ui.view.BottomTabLayout
import com.garmevia.ui.view.ErrorView
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.squareup.picasso.Picasso
import sdk.internal.bridge.AppJsBridge
import app.bridge.BridgeHandler
import sdk.internal.bridge.ScriptBuilder
import sdk.internal.bridge.params.ActionSheet
import sdk.internal.bridge.params.AppParams
import sdk.internal.bridge.params.ErrorInfo
import sdk.internal.bridge.params.HapticFeedback
import sdk.internal.bridge.params.ImageRequest
import sdk.internal.bridge.params.LocationParams
import sdk.internal.bridge.params.NavigationRequest
import sdk.internal.bridge.params.ShowOptions
import sdk.internal.bridge.params.TabBar
import sdk.internal.data.common.bindView
import sdk.internal.data.common.hide
import sdk.internal.data.common.openActionSheet
import sdk.internal.data.common.openAlert
import sdk.internal.data.common.prepareStatusBar
import sdk.internal.data.common.prepareWindow
import sdk.internal.data.common.reveal
import sdk.internal.data.common.setPaddingTop
import sdk.internal.data.common.showMessageDialog
import sdk.internal.data.storage.CacheManager
import sdk.internal.data.storage.LocalStorage
import sdk.internal.data.storage.PermissionChecker
import sdk.internal.data.storage.ResourceLoader
import sdk.internal.data.storage.StorageApi
import sdk.internal.data.storage.TokenStore
import app.ui.dialog.BottomSheetDialogBase
import app.ui.dialog.PermissionDialog
import app.ui.dialog.PermissionType
import app.ui.dialog.ProgressDialog
import app.ui.menu.AboutMenuListener
import app.ui.menu.ClearCacheListener
import sdk.internal.ui.main.LastLocationListener
import sdk.internal.ui.main.LocationPermissionDeclinedListener
import sdk.internal.ui.main.LocationSettingsDeclinedListener
import sdk.internal.ui.main.MiniAppViewModel
import sdk.internal.ui.main.MiniAppViewModelFactory
import sdk.internal.ui.main.OpenAppSettingsListener
import sdk.internal.ui.main.OpenLocationSettingsListener
import app.ui.menu.RetryOnInternetError
import sdk.internal.ui.main.RetryOnLoadError
import app.ui.menu.RetryOnMiniAppError
import app.ui.menu.ViewState
import sdk.internal.ui.view.AppBarScrollListener
import sdk.internal.ui.view.HideErrorViewRunnable
import sdk.internal.util.ActivityResultLauncher
import sdk.internal.util.PermissionHelper
import sdk.internal.util.RoundedTransformation
import sdk.internal.util.StatusBarInset
import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements BridgeHandler itself, so every bridge call lands on this activity and replies through
 * its own webView.
 */
class GarmeviaActivity : FragmentActivity(), BridgeHandler {

    /**
     * Built on first access from the "app_id" intent extra. finish() only marks the activity to
     * close, so with a blank id the initializer still goes on and builds a view model for the
     * empty id.
     */
    val viewModel: MiniAppViewModel by lazy {
        val appId = intent.getStringExtra("app_id") ?: ""
        if (appId.isBlank()) finish()
        ViewModelProvider(this, MiniAppViewModelFactory(application, appId)).get(MiniAppViewModel::class.java)
    }

    val webView: WebView by bindView(R.id.webview)
    private val appLogo: ImageView by bindView(R.id.app_logo)
    private val poweredImage: ImageView by bindView(R.id.imagePowered)
    private val progressBar: ProgressBar by bindView(R.id.progressbar)
    private val bottomNav: BottomTabLayout by bindView(R.id.bottom_nav)
    private val appBar: GarmeviaAppBar by bindView(R.id.app_bar)
    private val actionButtons: ActionButtonsView by bindView(R.id.action_buttons)
    private val errorView: ErrorView by bindView(R.id.error_view)

    private val progressDialog: ProgressDialog by lazy { ProgressDialog(this) }
    /**
     * Storage is built with the app id, so keys written by one mini app are kept apart from
     * another's.
     */
    private val storage: StorageApi by lazy { LocalStorage(this, viewModel.appId) }
    private val permissions: PermissionChecker  by lazy { ResourceLoader(this) }
    private val tokenStore: TokenStore by lazy { CacheManager(this) }
    /**
     * The as? cast yields null when the service is not a Vibrator, and haptic then skips vibrating
     * through ?.
     */
    private val vibrator: Vibrator? by lazy { getSystemService(VIBRATOR_SERVICE) as? Vibrator }
    private val clipboardManager: ClipboardManager by lazy { getSystemService(CLIPBOARD_SERVICE) as ClipboardManager }
    private val locationManager: LocationManager by lazy { getSystemService(LOCATION_SERVICE) as LocationManager }
    private val activityResults: ActivityResultLauncher by lazy { ActivityResultLauncher(this) }
    private val permissionHelper: PermissionHelper by lazy { PermissionHelper(this) }
    /**
     * Stays null until onCreate builds it. The !! in the more-button listener only runs on a
     * click, which comes after onCreate has assigned the menu.
     */
    var moreMenu: PopupMenu? = null
    private val fusedLocationClient: FusedLocationProviderClient by lazy { LocationServices.getFusedLocationProviderClient(this) }
    /**
     * Request id of the latest requestLocation call. The deny callbacks read it back to build the
     * empty location reply, so a second request made before the first is answered overwrites it.
     */
    var pendingRequestId: String = ""

    /**
     * Order matters here: the layout must be set before the bindView properties are touched, and
     * the viewState observer is what finally configures and loads the WebView.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Enter animation; finish() plays the matching slide-out.
        overridePendingTransition(R.anim.garmevia_slide_in_up, R.anim.garmevia_stay)
        setContentView(R.layout.garmevia_activity_web_view)
        prepareWindow()

        // Stores the top system inset in the shared StatusBarInset, which is reused for app bar
        // padding and reported as statusBarHeight. Consuming the insets stops them from being
        // dispatched further.
        ViewCompat.setOnApplyWindowInsetsListener(webView) { _, insets ->
            StatusBarInset.top = insets.systemWindowInsetTop
            insets.consumeSystemWindowInsets()
        }
        // Deferred to the app bar's message queue instead of running inline. Padding is only added
        // when the mini app draws under the status bar.
        appBar.post {
            if (viewModel.drawsUnderStatusBar()) { appBar.setPaddingTop(StatusBarInset.top) }
        }
        prepareStatusBar()

        // Shows whatever logo the view model already knows. It is loaded again on INIT_WEBVIEW,
        // once settings have arrived.
        loadAppLogo(viewModel.logoUrl())

        actionButtons.setOnMoreClickListener { moreMenu!!.show() }
        actionButtons.setOnCloseClickListener { finish() }

        // Menu is anchored to the action buttons: item id 0 clears the cache and id 1 opens About,
        // in that display order.
        moreMenu = PopupMenu(this, actionButtons)
        moreMenu?.menu?.apply {
            add(0, 0, 0, getString(R.string.garmevia_clear_cache)).
                setOnMenuItemClickListener(ClearCacheListener(this@GarmeviaActivity))
            add(0, 1, 1, getString(R.string.garmevia_menu_about)).
                setOnMenuItemClickListener(AboutMenuListener(this@GarmeviaActivity))
        }
        // The tapped tab's index goes back to the page as a TabBarItemClick event.
        bottomNav.setTabClickListener { index -> onClickTab(index) }
        viewModel.viewState.observe(this, Observer { state ->
            when(state) {
                // Ready shows the progress bar and clears any earlier error view.
                ViewState.READY -> {
                    progressBar.reveal()
                    errorView.hide()
                }
                ViewState.NO_INTERNET -> {
                    // Each error state shows its own title and text with a retry listener bound to
                    // this activity.
                    errorView.showError(
                        errorView.context.getString(R.string.garmevia_error_view_internet_error_title),
                        errorView.context.getString(R.string.garmevia_error_view_internet_error_text),
                        RetryOnInternetError(this@GarmeviaActivity)
                    )
                }
                ViewState.LOAD_ERROR -> {
                    errorView.showLoadError(RetryOnLoadError(this@GarmeviaActivity))
                }
                ViewState.NO_APP -> {
                    errorView.showError(
                        errorView.context.getString(R.string.garmevia_error_view_miniapp_not_available_error_title),
                        errorView.context.getString(R.string.garmevia_error_view_miniapp_not_available_error_text),
                        RetryOnMiniAppError(this@GarmeviaActivity)
                    )
                }
                ViewState.INIT_WEBVIEW -> {
                    // orientation 0 in the mini app settings means portrait
                    requestedOrientation = when(viewModel.miniappSettings.orientation) {
                        0 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        else -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    }
                    loadAppLogo(viewModel.logoUrl())

                    // Both clients are attached before loadUrl, so the first load already drives
                    // the progress reveal and main-frame error handling.
                    webView.webChromeClient = webChromeClient
                    webView.webViewClient = webViewClient
                    webView.settings.apply {
                        javaScriptEnabled = true
                        domStorageEnabled = true
                        setSupportZoom(true)
                    }
                    // The bridge gets this activity as its handler, and pages call native code
                    // through window.GarmeviaJs.
                    webView.addJavascriptInterface(AppJsBridge(this, this), "GarmeviaJs")

                    // Resumes the URL saved in onDestroy for this app id, falling back to the URL
                    // from the mini app's settings.
                    webView.loadUrl(
                        viewModel.urlCache().getLastUrl(viewModel.appId) ?: viewModel.miniappSettings.info.url
                    )
                    val drawsUnderStatusBar = viewModel.drawsUnderStatusBar()
                    // The app bar follows the WebView's scroll through AppBarScrollListener. When
                    // content does not draw under the status bar, the parent takes the inset as
                    // padding instead and the bar gets a white background.
                    appBar.run {
                        contentView = webView
                        checkStatusBar = drawsUnderStatusBar
                        contentView.viewTreeObserver.addOnScrollChangedListener(AppBarScrollListener(this))
                        if (!drawsUnderStatusBar) {
                            (parent as View).setPaddingTop(StatusBarInset.top)
                            appBar.setPaddingTop(0)
                            set(AppParams(backgroundColor = "#FFFFFF"))
                        }
                    }

                    // The navigation icon closes the whole activity rather than stepping back in
                    // web history.
                    appBar.setNavigationOnClickListener { finish() }
                }
                else -> {}
            }
        })
        // Any emission of closeEvent closes the screen, whatever its value.
        viewModel.closeEvent.observe(this, Observer { finish() })
        // The json text is spliced in unquoted, so it must already be a valid JavaScript
        // expression such as JSON object text. It becomes detail.data of a
        // GarmeViaWebAppCustomEvent.
        viewModel.miniApp.sendCustomEvent = { json ->

            evaluateJs("""
            window.dispatchEvent(new window.CustomEvent('GarmeViaWebAppEvent', {
                    bubbles: false,
                    cancelable: false,
                    detail: {
                        type: 'GarmeViaWebAppCustomEvent',
                        data: $json
                    }
                }))
            """)
        }
    }

    /**
     * Example: tapping tab 2 dispatches detail {type: 'GarmeViaWebAppTabBarItemClick', data:
     * {tabId: 2}}.
     */
    private fun onClickTab(index: Int) = evaluateJs(
        """
                window.dispatchEvent(new window.CustomEvent('GarmeViaWebAppEvent', { 
                        bubbles: false, 
                        cancelable: false, 
                        detail: { 
                            type: 'GarmeViaWebAppTabBarItemClick', 
                            data: { 
                                tabId: $index
                            }
                        }
                    }))
                """)

    /**
     * Back first walks the WebView history. Only when there is none left does the default handling
     * run and close the activity; onBackPressed applies the same rule.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack()
            true
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    /**
     * The script is built by ScriptBuilder from the view model's app info and run without a
     * request id.
     */
    override fun getAppInfo() { evaluateJs(ScriptBuilder.buildAppInfo(viewModel.miniAppInfo())) }

    /**
     * A missing token is sent as an empty string, and client_id from the SDK config is inserted
     * without quoting. request_id goes through jsValue, so a numeric id stays a JS number.
     */
    override fun getToken(requestId: String) {
        val token = tokenStore.getToken(viewModel.appId) ?: ""
        val app = viewModel.miniApp
        evaluateJs(
            """ 
                window.dispatchEvent(new window.CustomEvent('GarmeViaWebAppEvent', {
                    bubbles: false,
                    cancelable: false,
                    detail: {
                        type: 'GarmeViaWebAppGetInitData',
                        data: {
                            app_id: ${JSONObject.quote(app.appId)},
                            token: ${JSONObject.quote(token)},
                            client_id: ${Garmevia.getConfig().clientId},
                            payload: ${JSONObject.quote(app.payload)},
                            request_id: ${jsValue(requestId)}
                        }
                    }
                }))
                """)
    }

    /**
     * The token is cleared before the acknowledgement is sent, so the page only hears back after
     * removal.
     */
    override fun clearToken(requestId: String) {
        tokenStore.clearToken(viewModel.appId)
        evaluateJs(
            """ 
                window.dispatchEvent(new window.CustomEvent('GarmeViaWebAppEvent', {
                    bubbles: false,
                    cancelable: false,
                    detail: {
                        type: 'GarmeViaWebAppClearToken',
                        data: {
                            request_id: ${jsValue(requestId)}
                        }
                    }
                }))
                """)
    }

    /**
     * Saving sends no reply to the page.
     */
    override fun saveToken(token: String) {
        tokenStore.saveToken(viewModel.appId, token)
    }

    override fun close() {
        finish()
    }

    /**
     * Cancelling (back, outside tap, or the negative button, which calls cancel()) reports
     * error_type 'client_error'. The positive button uses dismiss(), which on an Android Dialog
     * does not fire the cancel listener, so only the success event with the bare request_id is
     * sent.
     */
    override fun showConfirmBox(options: ShowOptions) {
        val dialog = BottomSheetDialogBase(viewModel.logoUrl(), options, this)
        dialog.setOnCancelListener {
            evaluateJs(
                """ 
                window.dispatchEvent(new window.CustomEvent('GarmeViaWebAppEvent', { 
                    bubbles: false, 
                    cancelable: false, 
                    detail: { 
                        type: 'GarmeViaWebAppShowConfirmBox', 
                        data: { 
                            request_id: ${jsValue(options.requestId)},
                            error_type: 'client_error'
                        }
                    }
                }))
                """
            )
        }
        dialog.negativeListener = {
            dialog.cancel()
        }
        dialog.positiveListener = {
            dialog.dismiss()
            evaluateJs(
                """ 
                window.dispatchEvent(new window.CustomEvent('GarmeViaWebAppEvent', { 
                    bubbles: false, 
                    cancelable: false, 
                    detail: { 
                        type: 'GarmeViaWebAppShowConfirmBox', 
                        data: { 
                            request_id: ${jsValue(options.requestId)} 
                        }
                    }
                }))
                """
            )
        }
        dialog.show()
    }

    /**
     * Opens the target mini app on top of this one, handing over the same payload and custom event
     * listener so events keep reaching the host.
     */
    override fun navigate(request: NavigationRequest) {
        val app = Garmevia.createMiniApp(request.appId, viewModel.miniApp.payload)
        app.setCustomEventListener(viewModel.miniApp.customEventListener)
        app.open(this)
    }

    override fun setTabBar(tabBar: TabBar) { bottomNav.set(tabBar) }
    override fun setNavigationBar(navigationBar: AppParams) { appBar.set(navigationBar) }
    override fun setActionButtons(actionButtons: ImageRequest) { this.actionButtons.set(actionButtons) }

    /**
     * One shared ProgressDialog is shown or dismissed, so nested true calls are undone by a single
     * false.
     */
    override fun showLoading(state: Boolean) {
        progressDialog.run { if (state) show() else dismiss()}
    }

    /**
     * Camera consent is remembered per app id. Without it a PermissionDialog asks first, and
     * refusal sends an OpenQRCodeReaderFailed event instead of opening the scanner.
     */
    override fun openQrCodeReader() {
        if (permissions.isCameraAllowed(viewModel.appId)) openQrReader() else
            with(PermissionDialog(this, viewModel.miniAppInfo().name, PermissionType.CAMERA)) {
                grantedListener = { openQrReader() }
                deniedListener = {
                    evaluateJs(
                        ScriptBuilder.buildEvent("GarmeViaWebAppOpenQRCodeReaderFailed",
                            """{error_type: "error", error_data: "QR code read rejected"}"""
                        ))
                }
                show()
            }
    }

    /**
     * The result listener is set before launching so onActivityResult can reach it. The camera is
     * then marked allowed for this app, so later calls skip the dialog.
     */
    private fun openQrReader() {
        with(activityResults) {
            onQrReadListener = { value ->
                evaluateJs(
                    if (value != null) """
            window.dispatchEvent(new window.CustomEvent('GarmeViaWebAppEvent', {
                    bubbles: false,
                    cancelable: false,
                    detail: {
                        type: 'GarmeViaWebAppOpenQRCodeReaderResult',
                        data: {
                            code_data: ${JSONObject.quote(value)}
                        }
                    }
                }))
            """
                    else ScriptBuilder.buildEvent("GarmeViaWebAppOpenQRCodeReaderFailed",
                        """{error_type: "error", error_data: "QR code read rejected"}"""
                    )
                )
            }

            activity.startActivityForResult(Intent(activity, QRScannerActivity::class.java), qrCodeRequestCode)
            permissions.allowCamera(viewModel.appId)
        }
    }

    /**
     * The chosen item's index is sent back as the id of an ActionSheetItemClick event.
     */
    override fun showActionSheet(options: ActionSheet) {
        options.openActionSheet(this) { index -> evaluateJs(
            ScriptBuilder.buildEvent("GarmeViaWebAppActionSheetItemClick", "{ id: $index}")
        )}
    }

    /**
     * Durations are milliseconds for the vibrate calls: LIGHT 100, MEDIUM 200, HEAVY 300.
     */
    override fun haptic(hapticFeedback: HapticFeedback) {
        val duration = when (hapticFeedback.style) {
            HapticFeedback.Style.LIGHT -> 100L
            HapticFeedback.Style.MEDIUM -> 200L
            HapticFeedback.Style.HEAVY -> 300L
        }

        // API 26 and up take a one-shot VibrationEffect at default amplitude, while older devices
        // use the deprecated vibrate(long).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator?.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("deprecation") vibrator?.vibrate(duration)
        }

    }

    /**
     * The id is stored before any dialog opens, because the replies come later from callbacks that
     * read pendingRequestId rather than this parameter.
     */
    override fun requestLocation(requestID: String) {
        pendingRequestId = requestID
        if (permissions.isLocationAllowed(viewModel.appId)) {
            requestLocationAccess()
        } else {
            with(PermissionDialog(this, viewModel.miniAppInfo().name, PermissionType.LOCATION)) {
                grantedListener = { requestLocationAccess() }
                deniedListener = {
                    evaluateJs(ScriptBuilder.buildLocation(pendingRequestId, null))
                }
                show()
            }
        }
    }

    override fun showAlert(alert: ErrorInfo) {
        // Both the request id and the pressed button id go through jsValue, so numeric ids arrive
        // as numbers and others as quoted strings.
        alert.openAlert(this) { requestId, id -> evaluateJs(
            ScriptBuilder.buildEvent("GarmeViaWebAppShowAlert", "{ request_id: ${jsValue(requestId)}, id: ${jsValue(id)}}")
        )}
    }

    /**
     * The URLs are copied into an ArrayList because putStringArrayListExtra takes only that type.
     * The success flag from the gallery result is inserted as-is.
     */
    override fun showImages(images: List<String>) {
        with(activityResults) {
            onDownloadImagesListener = { evaluateJs(
                ScriptBuilder.buildEvent("GarmeViaWebAppShowImages", "{success: $it}")
            )}
            val intent = Intent(activity, GalleryActivity::class.java)
            intent.putStringArrayListExtra("images", ArrayList(images))
            activity.startActivityForResult(intent, imagesRequestCode)
        }
    }

    /**
     * Each key/value pair becomes {key, value}, so a key "a" holding "x" gives
     * [{"key":"a","value":"x"}]. For a null value, org.json's put removes the mapping, giving just
     * {"key":"a"}.
     */
    override fun getStorageKeys(requestID: String, keys: Array<String>) {
        val result = storage.get(keys)
        val array = JSONArray()
        for ((key, value) in result) array.put(
            JSONObject().put("key", key).put("value", value)
        )
        evaluateJs(ScriptBuilder.buildEvent("GarmeViaWebAppStorageGet", "{request_id: ${jsValue(requestID)}, keys: $array}"))
    }

    /**
     * Paging by start index and count is left to the storage, and the returned keys are sent as a
     * JSON array.
     */
    override fun getStorageRange(requestID: String, index: Int, count: Int) {
        val keys = storage.getKeys(index, count)
        val array = JSONArray(keys)
        evaluateJs(ScriptBuilder.buildEvent("GarmeViaWebAppStorageGetKeys", "{request_id: ${jsValue(requestID)}, keys: $array}"))
    }

    /**
     * Success is reported right after the write, and it is not tied to any result from storage.
     */
    override fun setStorageValue(requestID: String, key: String, value: Any) {
        storage.set(key, value)
        evaluateJs(ScriptBuilder.buildSuccess(requestID))
    }

    override fun removeStorageValue(requestID: String, key: String) {
        storage.remove(key)
        evaluateJs(ScriptBuilder.buildSuccess(requestID))
    }

    override fun clearStorage(requestID: String) {
        storage.clear()
        evaluateJs(ScriptBuilder.buildSuccess(requestID))
    }

    /**
     * The clip is labelled "GarmeviaSDK", and the reply always states result: true once
     * setPrimaryClip returns.
     */
    override fun copyToClipboard(requestID: String, data: String) {
        val clip = ClipData.newPlainText("GarmeviaSDK", data)
        clipboardManager.setPrimaryClip(clip)
        evaluateJs(ScriptBuilder.buildEvent("GarmeViaWebAppSetClipboard", "{request_id: ${jsValue(requestID)}, result: true}"))
    }

    /**
     * An empty clipboard or a non-text first item yields null text, which JSONObject.quote turns
     * into an empty string literal.
     */
    override fun readClipboard(requestID: String) {
        val clipItem = clipboardManager.primaryClip?.getItemAt(0)
        val text = clipItem?.text?.toString()
        evaluateJs(ScriptBuilder.buildEvent("GarmeViaWebAppGetClipboard", "{request_id: ${jsValue(requestID)}, data: ${JSONObject.quote(text)}}"))
    }

    /**
     * Reports device and permission state in one SystemInfo reply.
     */
    override fun getSystemInfo(requestID: String) {
        val wm = application.getSystemService(WINDOW_SERVICE) as WindowManager
        val point = Point()
        wm.defaultDisplay.getRealSize(point)
        // Orders the real size so width is the shorter side: a 2400x1080 landscape reading gives
        // screenWidth 1080, screenHeight 2400. Window sizes below are taken as they are, without
        // this swap.
        val screenSize = if (point.y <= point.x) Pair(point.y, point.x) else Pair(point.x, point.y)
        val info = mapOf(
            "brand" to Build.BRAND,
            "model" to Build.MODEL,
            "pixelRatio" to Resources.getSystem().displayMetrics.density,
            "screenWidth" to screenSize.first,
            "screenHeight" to screenSize.second,
            "windowWidth" to Resources.getSystem().displayMetrics.widthPixels,
            "windowHeight" to Resources.getSystem().displayMetrics.heightPixels,
            "statusBarHeight" to StatusBarInset.top,
            "system" to "Android ${Build.VERSION.RELEASE}",
            "platform" to "Android",
            "SDKVersion" to "1.3.3",
            "cameraAuthorized" to
                    (ActivityCompat.checkSelfPermission(permissionHelper.activity, Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED),
            "locationAuthorized" to
                    (ActivityCompat.checkSelfPermission(permissionHelper.activity, Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED),
            "locationEnabled" to locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        )
        evaluateJs(ScriptBuilder.buildSystemInfo(requestID, info))
    }

    /**
     * The map activity's latitude and longitude are inserted unquoted as numbers, together with
     * the request id.
     */
    override fun chooseLocation(requestId: String) {
        with(activityResults) {
            onChooseLocationListener = { latitude, longitude ->
                evaluateJs(
                    ScriptBuilder.buildEvent("GarmeViaWebAppChooseLocation", "{request_id: ${jsValue(requestId)}, latitude: $latitude, longitude: $longitude}")
                )
            }
            activity.startActivityForResult(
                Intent(activity, GarmeviaMapActivity::class.java),
                chooseLocationRequestCode
            )
        }
    }

    /**
     * The LocationParams travel to the map screen as an intent extra, and the result value is
     * inserted into the event as-is.
     */
    override fun openLocation(location: LocationParams) {
        with(activityResults) {
            onOpenLocationListener = { result ->
                evaluateJs(
                    ScriptBuilder.buildEvent("GarmeViaWebAppOpenLocation", "{request_id: ${jsValue(location.requestId)}, result: $result}")
                )
            }
            val intent = Intent(activity, GarmeviaMapActivity::class.java)
                .putExtra("location", location)
            activity.startActivityForResult(intent, openLocationRequestCode)
        }
    }

    /**
     * Passes the event to the host's listener along with this activity and the mini app. With no
     * listener set, the event is dropped.
     */
    override fun dispatchEvent(customEvent: CustomEvent) {
        viewModel.miniApp.run { customEventListener?.handle(this@GarmeviaActivity, this, customEvent) }
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) webView.goBack()
        else super.onBackPressed()
    }

    /**
     * Permission results go to PermissionHelper, which runs the callbacks given in
     * requestLocationAccess.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        permissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    /**
     * Every activity result is routed to ActivityResultLauncher, which matches the request code to
     * the listener set before launch.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        activityResults.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Consent is recorded before the OS prompt. The first callback checks GPS: when it is on, it
     * fetches the last known location; when it is off, it offers the location settings. The second
     * answers with a null location, and the third offers the app settings screen.
     */
    private fun requestLocationAccess() {
        permissions.allowLocation(viewModel.appId)
        permissionHelper.requestLocationPermission(
            {
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    fusedLocationClient.lastLocation.addOnCompleteListener(LastLocationListener(this))
                } else {
                    val message = getString(R.string.garmevia_system_location_disabled_text)
                    showMessageDialog(
                        message = message,
                        actionText = getString(R.string.garmevia_open_location_settings_btn),
                        onAction = OpenLocationSettingsListener(this),
                        onDismiss = LocationSettingsDeclinedListener(this)
                    )
                }
            },
            {
                evaluateJs(ScriptBuilder.buildLocation(pendingRequestId, null))
            },
            {
                val message = getString(R.string.garmevia_location_permission_denied_text)
                showMessageDialog(
                    message = message,
                    actionText = getString(R.string.garmevia_open_settings_btn),
                    onAction = OpenAppSettingsListener(this),
                    onDismiss = LocationPermissionDeclinedListener(this)
                )
            }
        )
    }

    /**
     * Fire-and-forget: the script's return value is ignored because the callback is null.
     */
    private fun evaluateJs(script: String) {
        webView.evaluateJavascript(script, null)
    }

    /**
     * Bare integers or decimals pass through raw, so "42" and "-3.5" stay numbers, while "abc" or
     * "1e5" are quoted as JSON strings.
     */
    private fun jsValue(value: String): String =
        if (value.matches(Regex("-?\\d+(\\.\\d+)?"))) value else JSONObject.quote(value)

    /**
     * The logo, progress bar and powered image stay up until the WebView reports 100 percent
     * progress, and only then is the WebView made visible.
     */
    private val webChromeClient = object : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            if (view != null && view.progress == 100) {
                appLogo.hide()
                progressBar.hide()
                poweredImage.hide()
                view.visibility = View.VISIBLE
            }
        }
    }

    private val webViewClient = object : WebViewClient() {

        // Only main-frame failures replace the page with the error view. Failed subresources are
        // ignored, and retry reloads the current page.
        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (request.isForMainFrame) errorView.showLoadError { webView.reload() }
        }

        // When the error view reports it is not showing, a HideErrorViewRunnable is posted to it
        // with a 300 ms delay.
        override fun onPageFinished(view: WebView?, url: String?) {
            with(errorView) {
                if (!isShowing) postDelayed(HideErrorViewRunnable(this), 300)
            }
        }
    }

    /**
     * The current URL is saved before super.onDestroy so the next launch resumes there. A null URL
     * (nothing loaded) saves nothing.
     */
    override fun onDestroy() {
        webView.url?.apply { viewModel.urlCache().saveLastUrl(viewModel.miniApp.appId, this) }
        super.onDestroy()
    }

    /**
     * A blank URL skips loading and keeps the logo view unchanged. Otherwise Picasso rounds the
     * corners using the garmevia_logo_corner dimension.
     */
    private fun loadAppLogo(appLogoUrl: String) {
        if (appLogoUrl.isNotBlank()) {
            val corner = RoundedTransformation(resources.getDimensionPixelSize(R.dimen.garmevia_logo_corner), 0)
            Picasso.get()
                .load(appLogoUrl)
                .transform(corner)
                .into(appLogo)
        }
    }

    /**
     * Android only applies overridePendingTransition when it comes right after finish(), so the
     * slide-out call must follow super.finish().
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, R.anim.garmevia_slide_out_up)
    }
}
