/*
 * Small Activity and View helpers shared by the screens: lazy view binding, visibility toggles,
 * edge-to-edge window setup, and builders for the action sheet, alert and message dialogs.
 */
package sdk.internal.data.common

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.view.View
import app.ui.dialog.DialogDismissListener
import app.ui.dialog.DialogHolder
import sdk.internal.bridge.params.ActionSheet
import sdk.internal.bridge.params.ErrorInfo

/**
 * The lookup is deferred until first access, so that access must come after setContentView; a
 * missing id throws at that point.
 */
fun <T : View> Activity.bindView(id: Int) = lazy { findViewById<T>(id)!! }

fun View.hide() { visibility = View.GONE }

fun View.reveal() { visibility = View.VISIBLE }

/**
 * Only the top padding changes; the other three sides keep their current values.
 */
fun View.setPaddingTop(top: Int) = setPadding(paddingLeft, top, paddingRight, paddingBottom)

fun Activity.prepareWindow() {
    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
}

fun Activity.prepareStatusBar() { window.statusBarColor = Color.TRANSPARENT }

fun ActionSheet.openActionSheet(activity: Activity, onClick: (Int) -> Unit) {
    AlertDialog.Builder(activity).setItems(items.toTypedArray()) { _, index -> onClick(index) }.show()
}

fun ErrorInfo.openAlert(activity: Activity, onClick: (String, String) -> Unit) =
    AlertDialog.Builder(activity).setTitle(title).setMessage(message).create().apply {
        // BUTTON_POSITIVE, BUTTON_NEGATIVE and BUTTON_NEUTRAL are -1, -2 and -3, so the first
        // three buttons fill those slots in that order and any further buttons are dropped. Each
        // click reports requestId together with that button's id.
        buttons.take(3).forEachIndexed { i, button -> setButton(DialogInterface.BUTTON_POSITIVE - i, button.text) { _, _ -> onClick(requestId, button.id) } }
        show()
    }

/** [onDismiss] runs whenever the dialog goes, after [onAction] too. */
fun Activity.showMessageDialog(message: String, actionText: String, onAction: DialogInterface.OnClickListener, onDismiss: DialogInterface.OnDismissListener) {
    // The holder is handed to the negative button's listener before the dialog exists, and it is
    // filled in once show returns.
    val holder = DialogHolder()
    holder.dialog = AlertDialog.Builder(this).setMessage(message).setPositiveButton(actionText, onAction)
        .setNegativeButton(android.R.string.cancel, DialogDismissListener(holder)).setOnDismissListener(onDismiss).show()
}
