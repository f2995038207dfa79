/*
 * Listeners that end a pending location request by running a script on the GarmeviaActivity's
 * webView, tagged with its pendingRequestId. The script carries the last known location when there
 * is one and an error reply otherwise. The two settings listeners only open system screens and
 * send no reply themselves.
 */
package sdk.internal.ui.main

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.provider.Settings
import com.garmevia.ui.main.GarmeviaActivity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import sdk.internal.bridge.ScriptBuilder

private fun GarmeviaActivity.answerLocation(location: Location?) =
    webView.evaluateJavascript(ScriptBuilder.buildLocation(pendingRequestId, location), null)

class LastLocationListener(private val activity: GarmeviaActivity) : OnCompleteListener<Location> {
    // A null result produces the client_error reply.
    override fun onComplete(task: Task<Location>) = activity.answerLocation(task.result)
}

open class LocationSettingsDeclinedListener(private val activity: GarmeviaActivity) : DialogInterface.OnDismissListener {
    /**
     * Any dismissal, whether by a button or by back, sends the error reply.
     */
    override fun onDismiss(dialog: DialogInterface?) = activity.answerLocation(null)
}

class LocationPermissionDeclinedListener(activity: GarmeviaActivity) : LocationSettingsDeclinedListener(activity)

class OpenAppSettingsListener(private val activity: Activity) : DialogInterface.OnClickListener {
    /**
     * Opens this app's details page, addressed as package: followed by the package name.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) =
        activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null)))
}

class OpenLocationSettingsListener(private val activity: Activity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) = activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
}
