package example

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.garmevia.garmevia.R
import com.garmevia.sdk.Config
import com.garmevia.sdk.Garmevia
import com.garmevia.ui.main.GarmeviaActivity
import com.garmevia.ui.view.ErrorView
import com.squareup.picasso.PicassoProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import platform.PlatformServer
import sdk.internal.bridge.AppJsBridge
import java.io.File
import java.nio.file.Path

/** The host's part: `mvn -q test -Dtest=Example -Dapp=news -Dcalls=calls.txt` (lines `TYPE JSON` or `click TEXT`). */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test fun run() {
        val screen = Host.open(System.getProperty("app", "news"))
        println(Host.shows(screen))
        System.getProperty("calls")?.let { File(it).forEachLine { line -> println("> $line\n" + Host.play(screen, line)) } }
        println(Host.shows(screen))
    }
}

object Host {
    private val server = PlatformServer.start(0, Path.of("stubs/apps"))
    val platformUrl = "http://localhost:${server.address.port}"

    /** The host opens the mini app and the screen it starts, then waits for its record. */
    fun open(app: String, payload: String = "user-7", url: String = platformUrl): GarmeviaActivity {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        Garmevia.init(Config(42, url))
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        Garmevia.createMiniApp(app, payload).open(host)
        return start(shadowOf(host).nextStartedActivity)
    }

    lateinit var controller: ActivityController<GarmeviaActivity>

    fun start(intent: Intent): GarmeviaActivity {
        controller = Robolectric.buildActivity(GarmeviaActivity::class.java, intent).setup()
        return controller.get().also(::await)
    }

    /** Runs the screen that [screen] started for a result, and hands its result back. */
    fun <A : Activity> relay(screen: Activity, type: Class<A>, act: (A) -> Unit) {
        val intent = shadowOf(screen).nextStartedActivity
        val child = Robolectric.buildActivity(type, intent).setup().get()
        act(child)
        shadowOf(screen).receiveResult(intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
    }

    fun await(screen: GarmeviaActivity) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (GarmeviaActivity.viewModelOf(screen).viewState.value?.ordinal != 0) return
            Thread.sleep(10)
        }
    }

    fun web(screen: GarmeviaActivity) = shadowOf(screen.webView)

    fun call(screen: GarmeviaActivity, type: String, json: String = "{}") =
        (web(screen).getJavascriptInterface("GarmeviaJs") as AppJsBridge).send("GarmeViaWebApp$type", json)

    /** Plays one line of a calls file; answers the new script and what the dialog showing has. */
    fun play(screen: GarmeviaActivity, line: String): String {
        val before = web(screen).lastEvaluatedJavascript
        val (type, data) = line.split(" ", limit = 2) + "{}"
        if (type == "click") click(screen, data) else call(screen, type, data)
        shadowOf(Looper.getMainLooper()).idle()
        val script = web(screen).lastEvaluatedJavascript
        return (if (script != before) "$script\n" else "") + (dialog()?.let { "dialog: " + texts(it.window!!.decorView) + "\n" } ?: "") +
            (shadowOf(screen).nextStartedActivity?.let { "started: ${it.component?.className ?: it.action}" } ?: "")
    }

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    fun click(screen: Activity, text: String) {
        shadowOf(Looper.getMainLooper()).idle()
        ShadowPopupMenu.getLatestPopupMenu()?.menu?.let { menu ->
            (0 until menu.size()).map(menu::getItem).find { it.title == text }?.let { return menu.performIdentifierAction(it.itemId, 0).let {} }
        }
        val view = find(dialog()?.window?.decorView ?: screen.window.decorView, text) ?: error("no $text")
        (view.parent as? ListView)?.let { it.performItemClick(view, it.getPositionForView(view), 0) } ?: view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun find(view: View, text: String): View? = when {
        view.visibility != View.VISIBLE -> null
        (view as? TextView)?.text?.toString() == text || view.contentDescription == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The app bar's title, the error when one shows and the loaded URL. */
    fun shows(screen: GarmeviaActivity): String {
        val error = screen.findViewById<ErrorView>(R.id.error_view)!!
        return "title: ${screen.findViewById<android.widget.Toolbar>(R.id.app_bar)!!.title}\n" +
            (if (error.visibility == View.VISIBLE) "error: ${texts(error).take(2)}\n" else "") + "url: ${web(screen).lastLoadedUrl}"
    }
}
