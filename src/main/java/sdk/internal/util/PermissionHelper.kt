/*
 * Requests fine location permission and reports the outcome to one of three callbacks.
 * requestLocationPermission stores the callbacks. The activity must forward its permission result
 * to onRequestPermissionsResult, which then picks granted, denied or permanently denied.
 */
package sdk.internal.util

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat

class PermissionHelper(val activity: Activity) {
    private var granted = {}
    private var denied = {}
    private var permanentlyDenied = {}

    fun requestLocationPermission(granted: () -> Unit, denied: () -> Unit, permanentlyDenied: () -> Unit) {
        // When permission is already granted, granted runs at once and the stored callbacks stay
        // as they were.
        if (ActivityCompat.checkSelfPermission(activity, LOCATION) == PackageManager.PERMISSION_GRANTED) return granted()
        this.granted = granted
        this.denied = denied
        this.permanentlyDenied = permanentlyDenied
        ActivityCompat.requestPermissions(activity, arrayOf(LOCATION), LOCATION_REQUEST)
    }

    /** A denial that the system will not ask again is permanent. */
    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != LOCATION_REQUEST) return
        when {
            // An interrupted request arrives with empty results, so firstOrNull is null and the
            // check falls through to the rationale test.
            grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED -> granted()
            ActivityCompat.shouldShowRequestPermissionRationale(activity, LOCATION) -> denied()
            else -> permanentlyDenied()
        }
    }

    private companion object {
        const val LOCATION = Manifest.permission.ACCESS_FINE_LOCATION
        const val LOCATION_REQUEST = 1
    }
}
