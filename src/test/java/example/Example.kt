/*
 * Robolectric driver that opens a mini app against a local platform server and prints what the
 * screen shows. run opens the app named by the app system property, which defaults to news. When
 * the calls property names a file, each line is played as a bridge call or a click, and the script
 * and dialog it produced are printed. open calls start, which calls await.
 */
package example

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.*
import android.widget.*
import com.garmevia.garmevia.R
import com.garmevia.sdk.Config
import com.garmevia.sdk.Garmevia
import com.garmevia.ui.main.GarmeviaActivity
import com.squareup.picasso.PicassoProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.*
import platform.PlatformServer
import sdk.internal.bridge.AppJsBridge
import java.io.File
import java.nio.file.Path

@RunWith(RobolectricTestRunner::class)
class Example {
    @Test fun run() {
        val screen = open(System.getProperty("app", "news"))
        println(shows(screen))
        System.getProperty("calls")?.let { File(it).forEachLine { line -> println("> $line\n" + play(screen, line)) } }
        println(shows(screen))
    }
}

private val server = PlatformServer.start(0, Path.of("stubs/apps"))
/**
 * Built from the port the server reports after it has started.
 */
val platformUrl = "http://localhost:${server.address.port}"
lateinit var controller: ActivityController<GarmeviaActivity>

fun open(app: String, payload: String = "user-7", url: String = platformUrl): GarmeviaActivity {
    Robolectric.setupContentProvider(PicassoProvider::class.java)
    Garmevia.init(Config(42, url))
    val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    Garmevia.createMiniApp(app, payload).open(host)
    // open only records the intent on the host's shadow, so the intent is taken from there and
    // started explicitly.
    return start(shadowOf(host).nextStartedActivity)
}

fun start(intent: Intent): GarmeviaActivity {
    controller = Robolectric.buildActivity(GarmeviaActivity::class.java, intent).setup()
    return controller.get().also(::await)
}

fun await(screen: GarmeviaActivity) = repeat(300) {
    shadowOf(Looper.getMainLooper()).idle()
    // Waits up to 300 rounds of 10 ms while the state is still READY, which is ordinal 0, so
    // reordering ViewState breaks this check.
    if (screen.viewModel.viewState.value?.ordinal != 0) return
    Thread.sleep(10)
}

fun <A : Activity> relay(screen: Activity, type: Class<A>, act: (A) -> Unit) {
    val intent = shadowOf(screen).nextStartedActivity
    val child = Robolectric.buildActivity(type, intent).setup().get()
    act(child)
    // The child's result is delivered back to screen as if the system had returned it.
    shadowOf(screen).receiveResult(intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
}

fun web(screen: GarmeviaActivity) = shadowOf(screen.webView)

fun call(screen: GarmeviaActivity, type: String, json: String = "{}") =
    (web(screen).getJavascriptInterface("GarmeviaJs") as AppJsBridge).send("GarmeViaWebApp$type", json)

fun play(screen: GarmeviaActivity, line: String): String {
    val before = web(screen).lastEvaluatedJavascript
    // Appending {} gives lines without data an empty object: Close becomes Close with {}, while
    // click OK clicks the view labelled OK.
    val (type, data) = line.split(" ", limit = 2) + "{}"
    if (type == "click") click(screen, data) else call(screen, type, data)
    shadowOf(Looper.getMainLooper()).idle()
    val script = web(screen).lastEvaluatedJavascript
    // The script is printed only when a new one ran, followed by the texts of any dialog that is
    // showing.
    return (if (script != before) "$script\n" else "") + (dialog()?.let { "dialog: ${texts(it.window!!.decorView)}" } ?: "")
}

fun dialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

fun click(screen: Activity, text: String) {
    shadowOf(Looper.getMainLooper()).idle()
    ShadowPopupMenu.getLatestPopupMenu()?.menu?.let { menu ->
        (0 until menu.size()).map(menu::getItem).find { it.title == text }?.let { return menu.performIdentifierAction(it.itemId, 0).let {} }
    }
    val view = find(dialog()?.window?.decorView ?: screen.window.decorView, text)
    (view.parent as? ListView)?.let { it.performItemClick(view, it.getPositionForView(view), 0) } ?: view.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Invisible or gone views are skipped along with their whole subtrees, so hidden panels contribute
 * no text.
 */
private fun views(view: View): List<View> = if (view.visibility != View.VISIBLE) emptyList()
    else listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

/**
 * Throws NoSuchElementException when no visible TextView has exactly that text.
 */
fun find(root: View, text: String) = views(root).first { (it as? TextView)?.text?.toString() == text }

fun texts(root: View) = views(root).filterIsInstance<TextView>().map { it.text.toString() }

fun shows(screen: GarmeviaActivity): String {
    // The first two texts are the error title and message. A hidden error view yields none, and
    // the error line is then left out.
    val error = texts(screen.findViewById(R.id.error_view)!!).take(2)
    return "title: ${screen.findViewById<Toolbar>(R.id.app_bar)!!.title}\n${if (error.isEmpty()) "" else "error: $error\n"}url: ${web(screen).lastLoadedUrl}"
}
