/*
 * Builds the small dialogs the mini app screens show: a bare spinner, a confirm sheet anchored to
 * the bottom with a logo, and an allow or deny permission prompt. The sheet and the prompt report
 * the user's choice only through listener properties, which are read when a button is clicked.
 * Callers may therefore assign those listeners after construction, as long as they do so before
 * the user taps. DialogHolder lets a button listener be created before the dialog it belongs to
 * exists.
 */
package app.ui.dialog

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.view.Gravity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.garmevia.garmevia.R
import com.squareup.picasso.Picasso
import sdk.internal.bridge.params.ShowOptions

/**
 * The dialog is assigned after AlertDialog.Builder.show() returns; because it is lateinit, reading
 * it before then throws.
 */
class DialogHolder {
    lateinit var dialog: Dialog
}

class ProgressDialog(activity: Activity) : Dialog(activity) {
    init {
        setContentView(ProgressBar(activity))
    }
}

class BottomSheetDialogBase(logoUrl: String, options: ShowOptions, activity: Activity) : Dialog(activity) {
    var positiveListener: () -> Unit = {}
    var negativeListener: () -> Unit = {}

    init {
        val logo = ImageView(activity)
        // A blank URL leaves the ImageView empty and Picasso is not called.
        if (logoUrl.isNotBlank()) Picasso.get().load(logoUrl).into(logo)
        setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(logo)
            addView(TextView(activity).apply { text = options.title })
            addView(TextView(activity).apply { text = options.text })
            addView(Button(activity).apply { setText(android.R.string.ok); setOnClickListener { positiveListener() } })
            addView(Button(activity).apply { setText(android.R.string.cancel); setOnClickListener { negativeListener() } })
        })
        window?.setGravity(Gravity.BOTTOM)
    }
}

class PermissionDialog(private val activity: Activity, private val appName: String, private val type: PermissionType) {
    var grantedListener: () -> Unit = {}
    var deniedListener: () -> Unit = {}

    fun show() {
        // The message is the string-array entry at the enum ordinal, so the array's order must
        // match PermissionType's order, and its format placeholders receive appName. Cancelling
        // with back or an outside tap counts as a denial.
        AlertDialog.Builder(activity).setMessage(activity.resources.getStringArray(R.array.garmevia_permission_texts)[type.ordinal].format(appName))
            .setPositiveButton(R.string.garmevia_allow) { _, _ -> grantedListener() }
            .setNegativeButton(R.string.garmevia_deny) { _, _ -> deniedListener() }
            .setOnCancelListener { deniedListener() }.show()
    }
}
