/*
 * Robolectric tests that drive mini apps the way their JavaScript would: each test opens a
 * GarmeviaActivity, sends it a named call with a JSON body, and checks the script the web view
 * last evaluated, along with dialogs, views and started activities. AppTest covers loading, init
 * data, custom events and navigation; ScreenTest covers bars, menus and dialogs; StorageTest
 * covers storage, the clipboard, system info and consent; DeviceTest covers the QR reader,
 * location, maps and the gallery. The apps news and racer come from the local server at port 8000,
 * and news, with payload user-7, is the screen most tests use.
 */
package example

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.*
import android.content.pm.ActivityInfo.*
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.graphics.*
import android.graphics.drawable.ColorDrawable
import android.location.*
import android.location.LocationManager.GPS_PROVIDER
import android.net.ConnectivityManager
import android.os.*
import android.provider.Settings
import android.view.*
import android.webkit.*
import android.widget.*
import com.garmevia.garmevia.R
import com.garmevia.sdk.Config
import com.garmevia.sdk.CustomEventListener
import com.garmevia.sdk.Garmevia
import com.garmevia.ui.about.MiniappAboutActivity
import com.garmevia.ui.gallery.GalleryActivity
import com.garmevia.ui.main.GarmeviaActivity
import com.garmevia.ui.map.GarmeviaMapActivity
import com.garmevia.ui.qrscanner.QRScannerActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
abstract class MiniAppTest {
    /**
     * Opened on first use, so a test that only works on other screens never opens news. JUnit
     * makes a new instance for each test, so each test gets its own screen.
     */
    val news by lazy { open("news") }
    fun call(type: String, json: String = "{}") = call(news, type, json)
    fun click(text: String) = click(news, text)
    /**
     * Fails with a NullPointerException when no dialog is showing, so a missing dialog fails the
     * test at once.
     */
    fun dialogTexts() = texts(dialog()!!.window!!.decorView)
    /**
     * The root view that the activity set as its content; the cast fails if that root is not a
     * ViewGroup.
     */
    fun content(activity: Activity) = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    /**
     * Only the last evaluated script is searched, so each check must follow the call whose answer
     * it expects. The script is the failure message, which shows what was actually sent.
     */
    fun has(vararg parts: String, screen: GarmeviaActivity = news) {
        val script = web(screen).lastEvaluatedJavascript
        for (part in parts) assertTrue(script, part in script)
    }
}

class AppTest : MiniAppTest() {
    @Test fun opensTheAppInItsOrientation() {
        val racer = open("racer")
        assertEquals("http://localhost:8000/racer/index.html", web(racer).lastLoadedUrl)
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, racer.requestedOrientation)
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, news.requestedOrientation)
    }

    /**
     * The id nope is unknown to the platform, and nothing listens on port 1, so these two screens
     * show the not-available and could-not-load errors.
     */
    @Test fun loadErrorsShowAndRetryLoadsAgain() {
        assertTrue("Mini app not available" in shows(open("nope")))
        val down = open("news", url = "http://localhost:1")
        assertTrue("Could not load" in shows(down))
        // Initialising again with platformUrl before Retry lets the retried load succeed, as the
        // check on news/index.html then shows.
        Garmevia.init(Config(42, platformUrl))
        click(down, "Retry")
        await(down)
        assertTrue(shows(down).endsWith("news/index.html"))
        // An intent that names no mini app makes the activity finish as soon as it starts.
        assertTrue(start(Intent(down, GarmeviaActivity::class.java)).isFinishing)
        shadowOf(down.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertTrue("No internet" in shows(open("news")))
    }

    /**
     * The URL survives the destroyed activity, so opening news again resumes at b.html rather than
     * index.html.
     */
    @Test fun reopensAtTheLastUrl() {
        news.webView.loadUrl("http://localhost:8000/news/b.html")
        controller.destroy()
        assertEquals("http://localhost:8000/news/b.html", web(open("news")).lastLoadedUrl)
    }

    /**
     * The token saved by news is not given to racer. The payload a"b comes back escaped as a\"b
     * inside the JavaScript string. After ClearToken, news's token is empty too.
     */
    @Test fun initDataCarriesTheTokenOfThisAppOnly() {
        call("SaveToken", """{"token":"t1"}""")
        call("GetInitData", """{"request_id":5}""")
        has("app_id: \"news\"", "token: \"t1\"", "client_id: 42", "payload: \"user-7\"", "request_id: 5")
        val racer = open("racer", "a\"b")
        call(racer, "GetInitData")
        has("token: \"\"", "payload: \"a\\\"b\"", screen = racer)
        call("ClearToken", """{"request_id":"c"}""")
        has("ClearToken", "request_id: \"c\"")
        call("GetInitData")
        has("token: \"\"")
    }

    @Test fun customEventsGoBothWaysAndTheHostCloses() {
        val app = news.viewModel.miniApp
        var got = ""
        app.setCustomEventListener { _, miniApp, event -> got = miniApp.appId + event.data }
        call("CustomEvent", """{"a":1}""")
        assertEquals("news{\"a\":1}", got)
        app.sendCustomEvent("{b: 2}")
        has("AppCustomEvent'", "data: {b: 2}")
        app.close()
        // close only takes effect once the main looper runs its queued tasks.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(news.isFinishing)
    }

    @Test fun opensAnotherAppWithThePayloadAndListener() {
        val listener = CustomEventListener { _, _, _ -> }
        news.viewModel.miniApp.setCustomEventListener(listener)
        call("OpenMiniApp", """{"app_id":"racer"}""")
        // OpenMiniApp starts a new activity; the new app keeps news's payload user-7 and the very
        // same listener object.
        val app = start(shadowOf(news).nextStartedActivity).viewModel.miniApp
        assertEquals("racer user-7", "${app.appId} ${app.payload}")
        assertSame(listener, app.customEventListener)
    }

    @Test fun appInfoBackAndClose() {
        call("GetAppInfo")
        // The encoder writes each slash as \/, so the logo path appears as news\/logo.png.
        has("\"app_id\":\"news\",\"name\":\"News\"", "news\\/logo.png")
        web(news).setCanGoBack(true)
        // When the page can go back, Back goes back once in the web view instead of closing the
        // screen.
        news.onBackPressed()
        assertEquals(1, web(news).goBackInvocations)
        call("Close")
        assertTrue(news.isFinishing)
    }

    @Test fun ignoresUnknownAndMalformedCalls() {
        call("Nothing")
        call("GetInitData", "{")
        call("SetNavigationBar", """{"background_color":"blueish"}""")
        // None of these three calls gets any answer at all, not even an error.
        assertNull(web(news).lastEvaluatedJavascript)
    }
}

class ScreenTest : MiniAppTest() {
    @Test fun navigationBarSetsTitleAndColourAndCloses() {
        call("SetNavigationBar", """{"title":"Hi","background_color":"#336699"}""")
        val bar = news.findViewById<Toolbar>(R.id.app_bar)!!
        assertEquals("Hi", bar.title)
        assertEquals(Color.parseColor("#336699"), (bar.background as ColorDrawable).color)
        // The toolbar's first child is its close button.
        bar.getChildAt(0).performClick()
        assertTrue(news.isFinishing)
    }

    @Test fun actionButtonsTakeTheColourOpenTheMenuAndClose() {
        call("SetActionButtons", """{"color":"#FF0000"}""")
        // The colour from SetActionButtons becomes the text colour of the More button.
        assertEquals(Color.RED, (find(news.window.decorView, "More") as Button).currentTextColor)
        click("More")
        assertTrue(shadowOf(ShadowPopupMenu.getLatestPopupMenu()).isShowing)
        click("Close")
        assertTrue(news.isFinishing)
    }

    @Test fun menuClearsTheCacheAndShowsAbout() {
        click("More")
        click("Clear cache")
        // Clear cache clears both history and cache, then reloads once.
        assertTrue(web(news).wasClearHistoryCalled() && web(news).wasClearCacheCalled())
        assertEquals(1, web(news).reloadInvocations)
        click("About")
        val about = Robolectric.buildActivity(MiniappAboutActivity::class.java, shadowOf(news).nextStartedActivity).setup().get()
        assertEquals(listOf("News\nhttp://localhost:8000/news/index.html"), texts(about.window.decorView))
    }

    @Test fun tabBarShowsTabsAndReportsTheTapped() {
        call("SetTabBar", """{"items":["Home","Me"]}""")
        val tabs = news.findViewById<ViewGroup>(R.id.bottom_nav)!!
        // One child per item; tapping Me reports its index as tabId 1, and an empty list hides the
        // bar.
        assertEquals(2, tabs.childCount)
        click("Me")
        has("TabBarItemClick", "tabId: 1")
        call("SetTabBar", """{"items":[]}""")
        assertEquals(View.GONE, tabs.visibility)
    }

    @Test fun loadingShowsAndHidesTheProgressDialog() {
        call("ShowLoading", """{"show":true}""")
        assertNotNull(dialog())
        call("ShowLoading", """{"show":false}""")
        assertNull(dialog())
    }

    @Test fun confirmBoxAnswersOkOrCancel() {
        call("ShowConfirmBox", """{"request_id":"c1","title":"Sign in?","text":"Go on"}""")
        assertEquals(listOf("Sign in?", "Go on", "OK", "Cancel"), dialogTexts())
        click("OK")
        // The trailing space tells the OK answer, request_id "c1" with nothing after it, apart
        // from the Cancel answer, where a comma and error_type client_error follow.
        has("ConfirmBox", "request_id: \"c1\" ")
        call("ShowConfirmBox", """{"request_id":"c2","title":"","text":""}""")
        click("Cancel")
        has("request_id: \"c2\",", "error_type: 'client_error'")
    }

    @Test fun actionSheetAndAlertAnswerThePick() {
        call("ShowActionSheet", """{"items":["Share","Save"]}""")
        click("Save")
        // Action-sheet picks are reported by index (Save is 1); alert picks are reported by the id
        // given for the button (No is "n").
        has("ActionSheetItemClick", "id: 1")
        call("ShowAlert", """{"request_id":3,"title":"Hi","message":"Pick","buttons":[{"id":"y","text":"Yes"}, {"id":"n","text":"No"}]}""")
        click("No")
        has("ShowAlert", "request_id: 3, id: \"n\"")
    }

    @Test fun hapticFeedbackVibratesByStyle() {
        call("HapticFeedback", """{"style":"medium"}""")
        assertEquals(200, shadowOf(news.getSystemService(Vibrator::class.java)).milliseconds)
    }

    @Test fun pageLoadErrorShowsRetryThatReloads() {
        for (main in listOf(false, true)) {
            // The proxy answers every WebResourceRequest method with main, so isForMainFrame
            // decides the case. The false case runs first: an error in a subresource shows no
            // error screen, and only a main-frame error does.
            val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> main }
            web(news).webViewClient.onReceivedError(news.webView, request as WebResourceRequest, object : WebResourceError() {
                override fun getErrorCode() = 0
                override fun getDescription() = ""
            })
            assertEquals(main, "Could not load" in shows(news))
        }
        click("Retry")
        assertEquals(1, web(news).reloadInvocations)
        // Finishing the page after Retry removes the error view once the queued main-thread tasks
        // run.
        web(news).webViewClient.onPageFinished(news.webView, "")
        shadowOf(Looper.getMainLooper()).runToEndOfTasks()
        assertFalse("error" in shows(news))
    }
}

class StorageTest : MiniAppTest() {
    /**
     * Asks for at most two keys, starting at position from.
     */
    private fun keys(from: Int, screen: GarmeviaActivity = news) = call(screen, "StorageGetKeys", """{"index":$from,"count":2}""")

    /**
     * Values keep their JSON types, and a missing key such as z gives null in request order. Keys
     * are paged in sorted order: a,b,c,d from index 1 gives b,c, index 9 gives none, and after a
     * is removed, index 0 gives b,c. Racer sees none of news's keys.
     */
    @Test fun storageKeepsJsonValuesApartPerApp() {
        for ((key, value) in listOf("d" to "{\"k\":1}", "a" to "\"x\"", "b" to "2.5", "c" to "true"))
            call("StorageSet", """{"key":"$key","value":$value}""")
        call("StorageGet", """{"keys":["d","a","b","c","z"]}""")
        has("""[{"key":"d","value":{"k":1}},{"key":"a","value":"x"},{"key":"b","value":2.5},{"key":"c","value":true},{"key":"z","value":null}]""")
        keys(1)
        has("keys: [\"b\",\"c\"]")
        keys(9)
        has("keys: []")
        val racer = open("racer")
        keys(0, racer)
        has("keys: []", screen = racer)
        call("StorageRemove", """{"request_id":6,"key":"a"}""")
        // Here request_id 6, sent as a number, comes back as the string "6".
        has("Success", "\"request_id\":\"6\"")
        keys(0)
        has("keys: [\"b\",\"c\"]")
        call("StorageClear")
        keys(0)
        has("keys: []")
    }

    @Test fun clipboardIsTheSystemOne() {
        val clipboard = news.getSystemService(ClipboardManager::class.java)!!
        call("SetClipboard", """{"data":"hey"}""")
        has("result: true")
        // SetClipboard writes the device clipboard, and GetClipboard reads what another app put
        // there.
        assertEquals("hey", clipboard.primaryClip!!.getItemAt(0).text)
        clipboard.setPrimaryClip(ClipData.newPlainText("", "there"))
        call("GetClipboard")
        has("data: \"there\"")
    }

    @Test fun systemInfoTellsTheDeviceAndPermissions() {
        shadowOf(news.application).grantPermissions(ACCESS_FINE_LOCATION)
        call("GetSystemInfo")
        // camera is not granted in this test, and location is granted just above.
        has("\"platform\":\"Android\"", "\"cameraAuthorized\":false", "\"locationAuthorized\":true")
    }

    @Test fun consentIsRememberedPerApp() {
        call("OpenQRCodeReader")
        click("Allow")
        // Takes the scanner intent off the queue, so the next check sees only what the second call
        // starts. That call starts the scanner without asking again, while racer must still ask
        // under its own name.
        shadowOf(news).nextStartedActivity
        call("OpenQRCodeReader")
        assertNotNull(shadowOf(news).nextStartedActivity)
        call(open("racer"), "OpenQRCodeReader")
        assertEquals("Racer wants to use the camera.", dialogTexts()[0])
    }
}

class DeviceTest : MiniAppTest() {
    /**
     * Acts as the camera: the scanner's own started intent gets back RESULT_OK with the picture in
     * its data extra.
     */
    private fun scan(picture: Bitmap) = relay(news, QRScannerActivity::class.java) {
        shadowOf(it).receiveResult(shadowOf(it).nextStartedActivity, Activity.RESULT_OK, Intent().putExtra("data", picture))
    }

    @Test fun qrReaderAnswersTheCodeInThePicture() {
        call("OpenQRCodeReader")
        click("Deny")
        has("ReaderFailed")
        call("OpenQRCodeReader")
        click("Allow")
        val code = QRCodeWriter().encode("hello", BarcodeFormat.QR_CODE, 99, 99)
        // The pixels run row by row over 99×99 = 9801 entries, so index 100 is x = 100 % 99 = 1, y
        // = 100 / 99 = 1. Each dark module becomes black, everything else white.
        scan(Bitmap.createBitmap(IntArray(9801) { if (code[it % 99, it / 99]) Color.BLACK else Color.WHITE }, 99, 99, Bitmap.Config.ARGB_8888))
        has("ReaderResult", "code_data: \"hello\"")
        call("OpenQRCodeReader")
        // A blank bitmap holds no code, so the reader answers ReaderFailed.
        scan(Bitmap.createBitmap(99, 99, Bitmap.Config.ARGB_8888))
        has("ReaderFailed")
    }

    @Test fun locationAnswersTheLastKnownFix() {
        val locations = shadowOf(news.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(GPS_PROVIDER, true)
        locations.setLastKnownLocation(GPS_PROVIDER, Location(GPS_PROVIDER).apply { latitude = 1.5; longitude = 2.5 })
        shadowOf(news.application).grantPermissions(ACCESS_FINE_LOCATION)
        call("GetLocation")
        // The app asks for consent even though the system permission is already granted.
        assertEquals("News wants to know your location.", dialogTexts()[0])
        click("Allow")
        has("GetLocation", "\"latitude\":1.5,\"longitude\":2.5")
    }

    @Test fun locationDeniedOrOffAnswersNoneOrLeadsToSettings() {
        fun deny(id: Int, rationale: Boolean) {
            call("GetLocation", """{"request_id":$id}""")
            // Request 2 shows the consent dialog again after Deny, so a denial is not remembered.
            // The Allow given here is remembered, so request 3 goes straight to the permission
            // request.
            if (id == 2) click("Allow")
            shadowOf(news.packageManager).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, rationale)
            // Using the last request code makes the result match the activity's pending permission
            // request.
            news.onRequestPermissionsResult(shadowOf(news).lastRequestedPermission.requestCode, arrayOf(ACCESS_FINE_LOCATION), intArrayOf(PERMISSION_DENIED))
        }
        call("GetLocation", """{"request_id":1}""")
        click("Deny")
        has("\"request_id\":\"1\"", "client_error")
        deny(2, true)
        has("\"request_id\":\"2\"", "client_error")
        // Without a rationale, the permission counts as denied for good, and the answer is a
        // dialog that leads to the app's settings page.
        deny(3, false)
        click("Settings")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(news).nextStartedActivity.action)
        shadowOf(news.application).grantPermissions(ACCESS_FINE_LOCATION)
        shadowOf(news.getSystemService(LocationManager::class.java)).setProviderEnabled(GPS_PROVIDER, false)
        // With the permission granted but GPS off, the app offers the location settings and still
        // answers request 4 with client_error.
        call("GetLocation", """{"request_id":4}""")
        click("Location settings")
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(news).nextStartedActivity.action)
        has("\"request_id\":\"4\"", "client_error")
    }

    @Test fun chosenLocationComesBackAndCancelSendsNothing() {
        call("ChooseLocation", """{"request_id":1}""")
        relay(news, GarmeviaMapActivity::class.java) { map ->
            (content(map).getChildAt(0) as EditText).setText("1.5")
            (content(map).getChildAt(1) as EditText).setText("-2.5")
            click(map, "Choose")
        }
        has("ChooseLocation", "request_id: 1, latitude: 1.5, longitude: -2.5")
        call("ChooseLocation", """{"request_id":2}""")
        relay(news, GarmeviaMapActivity::class.java) { it.finish() }
        // Finishing without choosing sends nothing, so the last script is still the answer to
        // request 1.
        has("request_id: 1")
    }

    @Test fun openLocationHandsAGeoIntentToMaps() {
        call("OpenLocation", """{"request_id":1,"latitude":1.5,"longitude":2.5,"name":"Park"}""")
        relay(news, GarmeviaMapActivity::class.java) { map ->
            assertEquals("Park\n1.5,2.5", texts(map.window.decorView)[0])
            click(map, "Open in maps")
            val geo = shadowOf(map).nextStartedActivity
            // The geo URI both centres on the point and labels it, as lat,lng(name).
            assertEquals("geo:1.5,2.5?q=1.5,2.5(Park)", geo.dataString)
            shadowOf(map).receiveResult(geo, Activity.RESULT_OK, null)
        }
        has("OpenLocation", "result: true")
    }

    @Test fun galleryShowsTheImagesAndAnswers() {
        call("ShowImages", """{"images":["http://localhost/a","http://localhost/b"]}""")
        relay(news, GalleryActivity::class.java) { gallery ->
            assertEquals(2, (content(gallery).getChildAt(0) as ViewGroup).childCount)
            gallery.finish()
        }
        has("ShowImages", "success: true")
        call("ShowImages", """{"images":[]}""")
        // An empty image list makes the gallery answer success false without any action in the
        // gallery itself.
        relay(news, GalleryActivity::class.java) { }
        has("success: false")
    }
}
