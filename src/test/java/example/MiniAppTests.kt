package example

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Looper
import android.os.Vibrator
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.widget.Button
import android.widget.EditText
import com.garmevia.garmevia.R
import com.garmevia.sdk.Config
import com.garmevia.sdk.CustomEventListener
import com.garmevia.sdk.Garmevia
import com.garmevia.ui.about.MiniappAboutActivity
import com.garmevia.ui.gallery.GalleryActivity
import com.garmevia.ui.main.GarmeviaActivity
import com.garmevia.ui.map.GarmeviaMapActivity
import com.garmevia.ui.qrscanner.QRScannerActivity
import com.garmevia.ui.view.BottomTabLayout
import com.garmevia.ui.view.ErrorView
import com.garmevia.ui.view.GarmeviaAppBar
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import java.lang.reflect.Proxy

private fun has(screen: GarmeviaActivity, vararg parts: String) {
    val script = Host.web(screen).lastEvaluatedJavascript
    for (part in parts) assertTrue("$part in $script", script.contains(part))
}

private fun dialogTexts() = Host.texts(Host.dialog()!!.window!!.decorView)

private fun content(activity: Activity) = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test fun opensTheAppInItsOrientationWithTheBridge() {
        val racer = Host.open("racer")
        assertEquals("http://localhost:8000/racer/index.html", Host.web(racer).lastLoadedUrl)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, racer.requestedOrientation)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, Host.open("news").requestedOrientation)
    }

    @Test fun loadErrorsShowAndRetryLoadsAgain() {
        assertTrue(Host.shows(Host.open("nope")).contains("Mini app not available"))
        val unreachable = Host.open("news", url = "http://localhost:1")
        assertTrue(Host.shows(unreachable).contains("Could not load"))
        Garmevia.init(Config(42, Host.platformUrl))
        Host.click(unreachable, "Retry")
        Host.await(unreachable)
        assertTrue(Host.shows(unreachable).endsWith("url: http://localhost:8000/news/index.html"))
        val connectivity = shadowOf(unreachable.getSystemService(ConnectivityManager::class.java)!!)
        val network = unreachable.getSystemService(ConnectivityManager::class.java)!!.activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        val offline = Host.open("news")
        assertTrue(Host.shows(offline).contains("No internet connection"))
        connectivity.setActiveNetworkInfo(network)
        Host.click(offline, "Retry")
        Host.await(offline)
        assertEquals(View.GONE, offline.findViewById<ErrorView>(R.id.error_view)!!.visibility)
        assertTrue(Host.start(Intent(offline, GarmeviaActivity::class.java)).isFinishing)
    }

    @Test fun reopensAtTheLastUrl() {
        Host.open("news").webView.loadUrl("http://localhost:8000/news/b.html")
        Host.controller.destroy()
        assertEquals("http://localhost:8000/news/b.html", Host.web(Host.open("news")).lastLoadedUrl)
    }

    @Test fun initDataCarriesTheTokenOfThisAppOnly() {
        val news = Host.open("news")
        Host.call(news, "SaveToken", """{"token": "t1"}""")
        Host.call(news, "GetInitData", """{"request_id": 5}""")
        has(news, "app_id: \"news\"", "token: \"t1\"", "client_id: 42", "payload: \"user-7\"", "request_id: 5")
        val racer = Host.open("racer")
        Host.call(racer, "GetInitData")
        has(racer, "token: \"\"")
        Host.call(news, "ClearToken", """{"request_id": "c"}""")
        has(news, "GarmeViaWebAppClearToken", "request_id: \"c\"")
        Host.call(news, "GetInitData")
        has(news, "token: \"\"")
    }

    @Test fun customEventsGoBothWaysAndTheHostCloses() {
        val news = Host.open("news")
        val app = GarmeviaActivity.viewModelOf(news).miniApp
        var got = ""
        app.setCustomEventListener { _, miniApp, event -> got = miniApp.appId + event.data }
        Host.call(news, "CustomEvent", """{"a":1}""")
        assertEquals("news{\"a\":1}", got)
        app.sendCustomEvent("{b: 2}")
        has(news, "GarmeViaWebAppCustomEvent", "data: {b: 2}")
        app.close()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(news.isFinishing)
    }

    @Test fun opensAnotherAppWithThePayloadAndListener() {
        val news = Host.open("news")
        val listener = CustomEventListener { _, _, _ -> }
        GarmeviaActivity.viewModelOf(news).miniApp.setCustomEventListener(listener)
        Host.call(news, "OpenMiniApp", """{"app_id": "racer"}""")
        val app = GarmeviaActivity.viewModelOf(Host.start(shadowOf(news).nextStartedActivity)).miniApp
        assertEquals("racer user-7", "${app.appId} ${app.payload}")
        assertSame(listener, app.customEventListener)
    }

    @Test fun appInfoBackAndClose() {
        val news = Host.open("news")
        Host.call(news, "GetAppInfo")
        has(news, "GarmeViaWebAppGetAppInfo", "\"app_id\":\"news\",\"name\":\"News\"", "news\\/logo.png")
        Host.web(news).setCanGoBack(true)
        news.onBackPressed()
        assertEquals(1, Host.web(news).goBackInvocations)
        assertFalse(news.isFinishing)
        Host.call(news, "Close")
        assertTrue(news.isFinishing)
    }

    @Test fun ignoresUnknownAndMalformedCalls() {
        val news = Host.open("news")
        Host.call(news, "Nothing")
        Host.call(news, "GetInitData", "{")
        Host.call(news, "HapticFeedback", """{"style": "soft"}""")
        Host.call(news, "SetNavigationBar", """{"background_color": "blueish"}""")
        assertNull(Host.web(news).lastEvaluatedJavascript)
    }
}

@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    @Test fun navigationBarSetsTitleAndColourAndCloses() {
        val news = Host.open("news")
        val bar = news.findViewById<GarmeviaAppBar>(R.id.app_bar)!!
        Host.call(news, "SetNavigationBar", """{"title": "Hi", "background_color": "#336699"}""")
        assertEquals("Hi", bar.title)
        assertEquals(Color.parseColor("#336699"), (bar.background as ColorDrawable).color)
        bar.getChildAt(0).performClick()
        assertTrue(news.isFinishing)
    }

    @Test fun actionButtonsTakeTheColourOpenTheMenuAndClose() {
        val news = Host.open("news")
        Host.call(news, "SetActionButtons", """{"color": "#FF0000"}""")
        assertEquals(Color.RED, (Host.find(news.window.decorView, "More") as Button).currentTextColor)
        Host.click(news, "More")
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        assertEquals(listOf("Clear cache", "About"), (0 until menu.size()).map { menu.getItem(it).title })
        Host.click(news, "Close")
        assertTrue(news.isFinishing)
    }

    @Test fun menuClearsTheCacheAndShowsAbout() {
        val news = Host.open("news")
        Host.click(news, "More")
        Host.click(news, "Clear cache")
        assertTrue(Host.web(news).wasClearHistoryCalled() && Host.web(news).wasClearCacheCalled())
        assertEquals(1, Host.web(news).reloadInvocations)
        Host.click(news, "About")
        val about = Robolectric.buildActivity(MiniappAboutActivity::class.java, shadowOf(news).nextStartedActivity).setup().get()
        assertEquals(listOf("News\nhttp://localhost:8000/news/index.html"), Host.texts(about.window.decorView))
    }

    @Test fun tabBarShowsTabsAndReportsTheTapped() {
        val news = Host.open("news")
        val tabs = news.findViewById<BottomTabLayout>(R.id.bottom_nav)!!
        Host.call(news, "SetTabBar", """{"items": ["Home", "Me"]}""")
        assertEquals(2, tabs.childCount)
        Host.click(news, "Me")
        has(news, "GarmeViaWebAppTabBarItemClick", "tabId: 1")
        Host.call(news, "SetTabBar", """{"items": []}""")
        assertEquals(View.GONE, tabs.visibility)
    }

    @Test fun loadingShowsAndHidesTheProgressDialog() {
        val news = Host.open("news")
        Host.call(news, "ShowLoading", """{"show": true}""")
        assertNotNull(Host.dialog())
        Host.call(news, "ShowLoading", """{"show": false}""")
        assertNull(Host.dialog())
    }

    @Test fun confirmBoxAnswersOkOrCancel() {
        val news = Host.open("news")
        Host.call(news, "ShowConfirmBox", """{"request_id": "c1", "title": "Sign in?", "text": "Go on"}""")
        assertEquals(listOf("Sign in?", "Go on", "OK", "Cancel"), dialogTexts())
        Host.click(news, "OK")
        has(news, "GarmeViaWebAppShowConfirmBox", "request_id: \"c1\" ")
        Host.call(news, "ShowConfirmBox", """{"request_id": "c2", "title": "Again?", "text": ""}""")
        Host.click(news, "Cancel")
        has(news, "request_id: \"c2\",", "error_type: 'client_error'")
    }

    @Test fun actionSheetAndAlertAnswerThePick() {
        val news = Host.open("news")
        Host.call(news, "ShowActionSheet", """{"items": ["Share", "Save"]}""")
        Host.click(news, "Save")
        has(news, "GarmeViaWebAppActionSheetItemClick", "id: 1")
        Host.call(news, "ShowAlert", """{"request_id": 3, "title": "Hi", "message": "Pick", "buttons": [{"id": "y", "text": "Yes"}, {"id": "n", "text": "No"}]}""")
        assertEquals(listOf("Hi", "Pick", "No", "Yes"), dialogTexts())
        Host.click(news, "No")
        has(news, "GarmeViaWebAppShowAlert", "request_id: 3, id: \"n\"")
    }

    @Test fun hapticFeedbackVibratesByStyle() {
        val news = Host.open("news")
        Host.call(news, "HapticFeedback", """{"style": "medium"}""")
        assertEquals(200, shadowOf(news.getSystemService(Vibrator::class.java)).milliseconds)
    }

    @Test fun pageLoadErrorShowsRetryThatReloads() {
        val news = Host.open("news")
        val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> null } as WebResourceRequest
        Host.web(news).webViewClient.onReceivedError(news.webView, request, object : WebResourceError() {
            override fun getErrorCode() = 0
            override fun getDescription() = ""
        })
        assertTrue(Host.shows(news).contains("Could not load"))
        Host.click(news, "Retry")
        assertEquals(1, Host.web(news).reloadInvocations)
        Host.web(news).webViewClient.onPageFinished(news.webView, "")
        shadowOf(Looper.getMainLooper()).runToEndOfTasks()
        assertFalse(Host.shows(news).contains("error"))
    }
}

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    @Test fun storageKeepsJsonValuesApartPerApp() {
        val news = Host.open("news")
        for ((key, value) in listOf("d" to "{\"k\":1}", "a" to "\"x\"", "b" to "2.5", "c" to "true"))
            Host.call(news, "StorageSet", """{"request_id": 1, "key": "$key", "value": $value}""")
        Host.call(news, "StorageGet", """{"request_id": 2, "keys": ["d", "a", "b", "c", "z"]}""")
        has(news, """[{"key":"d","value":{"k":1}},{"key":"a","value":"x"},{"key":"b","value":2.5},{"key":"c","value":true},{"key":"z","value":null}]""")
        Host.call(news, "StorageGetKeys", """{"request_id": 3, "index": 1, "count": 2}""")
        has(news, "request_id: 3, keys: [\"b\",\"c\"]")
        Host.call(news, "StorageGetKeys", """{"request_id": 4, "index": 9, "count": 2}""")
        has(news, "keys: []")
        val racer = Host.open("racer")
        Host.call(racer, "StorageGetKeys", """{"request_id": 5, "index": 0, "count": 9}""")
        has(racer, "keys: []")
        Host.call(news, "StorageRemove", """{"request_id": 6, "key": "a"}""")
        has(news, "GarmeViaWebAppSuccess", "\"request_id\":\"6\"")
        Host.call(news, "StorageGetKeys", """{"request_id": 7, "index": 0, "count": 9}""")
        has(news, "keys: [\"b\",\"c\",\"d\"]")
        Host.call(news, "StorageClear", """{"request_id": 8}""")
        Host.call(news, "StorageGetKeys", """{"request_id": 9, "index": 0, "count": 9}""")
        has(news, "keys: []")
    }

    @Test fun clipboardIsTheSystemOne() {
        val news = Host.open("news")
        val clipboard = news.getSystemService(ClipboardManager::class.java)!!
        Host.call(news, "SetClipboard", """{"request_id": 1, "data": "hey"}""")
        has(news, "result: true")
        assertEquals("hey", clipboard.primaryClip!!.getItemAt(0).text)
        clipboard.setPrimaryClip(ClipData.newPlainText("", "there"))
        Host.call(news, "GetClipboard", """{"request_id": 2}""")
        has(news, "data: \"there\"")
    }

    @Test fun systemInfoTellsTheDeviceAndPermissions() {
        val news = Host.open("news")
        shadowOf(news.application).grantPermissions(ACCESS_FINE_LOCATION)
        Host.call(news, "GetSystemInfo", """{"request_id": 1}""")
        has(news, "\"platform\":\"Android\"", "\"SDKVersion\":\"1.3.3\"", "\"cameraAuthorized\":false", "\"locationAuthorized\":true", "\"screenWidth\":")
    }

    @Test fun consentIsRememberedPerApp() {
        val news = Host.open("news")
        Host.call(news, "OpenQRCodeReader")
        Host.click(news, "Allow")
        shadowOf(news).nextStartedActivity
        Host.call(news, "OpenQRCodeReader")
        assertNull(Host.dialog())
        assertNotNull(shadowOf(news).nextStartedActivity)
        Host.call(Host.open("racer"), "OpenQRCodeReader")
        assertEquals("Racer wants to use the camera.", dialogTexts()[0])
    }
}

@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    private fun picture(text: String?): Bitmap {
        val matrix = QRCodeWriter().encode(text ?: " ", BarcodeFormat.QR_CODE, 120, 120)
        return Bitmap.createBitmap(IntArray(14400) { if (text != null && matrix[it % 120, it / 120]) Color.BLACK else Color.WHITE }, 120, 120, Bitmap.Config.ARGB_8888)
    }

    private fun scan(news: GarmeviaActivity, text: String?) = Host.relay(news, QRScannerActivity::class.java) {
        shadowOf(it).receiveResult(shadowOf(it).nextStartedActivity, Activity.RESULT_OK, Intent().putExtra("data", picture(text)))
    }

    @Test fun qrReaderAnswersTheCodeInThePicture() {
        val news = Host.open("news")
        Host.call(news, "OpenQRCodeReader")
        Host.click(news, "Deny")
        has(news, "GarmeViaWebAppOpenQRCodeReaderFailed")
        Host.call(news, "OpenQRCodeReader")
        Host.click(news, "Allow")
        scan(news, "hello")
        has(news, "GarmeViaWebAppOpenQRCodeReaderResult", "code_data: \"hello\"")
        Host.call(news, "OpenQRCodeReader")
        scan(news, null)
        has(news, "GarmeViaWebAppOpenQRCodeReaderFailed")
    }

    @Test fun locationAnswersTheLastKnownFix() {
        val news = Host.open("news")
        val locations = shadowOf(news.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location("gps").apply { latitude = 1.5; longitude = 2.5 })
        shadowOf(news.application).grantPermissions(ACCESS_FINE_LOCATION)
        Host.call(news, "GetLocation", """{"request_id": 1}""")
        assertEquals("News wants to know your location.", dialogTexts()[0])
        Host.click(news, "Allow")
        has(news, "GarmeViaWebAppGetLocation", "\"latitude\":1.5,\"longitude\":2.5")
    }

    @Test fun locationDeniedOrOffAnswersNoneOrLeadsToSettings() {
        val news = Host.open("news")
        fun deny(rationale: Boolean) {
            shadowOf(news.packageManager).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, rationale)
            news.onRequestPermissionsResult(shadowOf(news).lastRequestedPermission.requestCode, arrayOf(ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        Host.call(news, "GetLocation", """{"request_id": 1}""")
        Host.click(news, "Deny")
        has(news, "\"request_id\":\"1\"", "client_error")
        Host.call(news, "GetLocation", """{"request_id": 2}""")
        Host.click(news, "Allow")
        deny(true)
        has(news, "\"request_id\":\"2\"", "client_error")
        Host.call(news, "GetLocation", """{"request_id": 3}""")
        deny(false)
        Host.click(news, "Settings")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(news).nextStartedActivity.action)
        shadowOf(news.application).grantPermissions(ACCESS_FINE_LOCATION)
        shadowOf(news.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        Host.call(news, "GetLocation", """{"request_id": 4}""")
        assertEquals(listOf("Location is turned off. Turn it on to share where you are.", "Cancel", "Location settings"), dialogTexts())
        Host.click(news, "Cancel")
        has(news, "\"request_id\":\"4\"", "client_error")
    }

    @Test fun chosenLocationComesBackAndCancelSendsNothing() {
        val news = Host.open("news")
        Host.call(news, "ChooseLocation", """{"request_id": 1}""")
        Host.relay(news, GarmeviaMapActivity::class.java) { map ->
            (content(map).getChildAt(0) as EditText).setText("1.5")
            (content(map).getChildAt(1) as EditText).setText("-2.5")
            Host.click(map, "Choose")
        }
        has(news, "GarmeViaWebAppChooseLocation", "request_id: 1, latitude: 1.5, longitude: -2.5")
        Host.call(news, "ChooseLocation", """{"request_id": 2}""")
        Host.relay(news, GarmeviaMapActivity::class.java) { it.finish() }
        has(news, "request_id: 1")
    }

    @Test fun openLocationHandsAGeoIntentToMaps() {
        val news = Host.open("news")
        Host.call(news, "OpenLocation", """{"request_id": 1, "latitude": 1.5, "longitude": 2.5, "name": "Park"}""")
        Host.relay(news, GarmeviaMapActivity::class.java) { map ->
            assertEquals("Park\n1.5,2.5", Host.texts(map.window.decorView)[0])
            Host.click(map, "Open in maps")
            val geo = shadowOf(map).nextStartedActivity
            assertEquals("geo:1.5,2.5?q=1.5,2.5(Park)", geo.dataString)
            shadowOf(map).receiveResult(geo, Activity.RESULT_OK, null)
        }
        has(news, "GarmeViaWebAppOpenLocation", "result: true")
    }

    @Test fun galleryShowsTheImagesAndAnswers() {
        val news = Host.open("news")
        Host.call(news, "ShowImages", """{"images": ["http://localhost:8000/a.png", "http://localhost:8000/b.png"]}""")
        Host.relay(news, GalleryActivity::class.java) { gallery ->
            assertEquals(2, (content(gallery).getChildAt(0) as ViewGroup).childCount)
            gallery.finish()
        }
        has(news, "GarmeViaWebAppShowImages", "success: true")
        Host.call(news, "ShowImages", """{"images": []}""")
        Host.relay(news, GalleryActivity::class.java) { }
        has(news, "success: false")
    }
}
