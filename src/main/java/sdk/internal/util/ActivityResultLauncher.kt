/*
 * Routes the results of child screens to listener properties using the fixed request codes 1 to 4.
 * Codes it does not know are ignored, and every listener is a no-op until it is assigned.
 */
package sdk.internal.util

import android.app.Activity
import android.content.Intent

class ActivityResultLauncher(val activity: Activity) {
    val qrCodeRequestCode = 1
    val imagesRequestCode = 2
    val chooseLocationRequestCode = 3
    val openLocationRequestCode = 4
    var onQrReadListener: (String?) -> Unit = {}
    var onDownloadImagesListener: (Boolean) -> Unit = {}
    var onChooseLocationListener: (Double, Double) -> Unit = { _, _ -> }
    var onOpenLocationListener: (Boolean) -> Unit = {}

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val ok = resultCode == Activity.RESULT_OK
        when (requestCode) {
            // A cancel or a missing code extra gives null.
            qrCodeRequestCode -> onQrReadListener(data?.getStringExtra("code")?.takeIf { ok })
            imagesRequestCode -> onDownloadImagesListener(ok)
            // Without RESULT_OK and data the listener is not called at all; a missing coordinate
            // extra reads as 0.0.
            chooseLocationRequestCode -> if (ok && data != null) onChooseLocationListener(data.getDoubleExtra("latitude", 0.0), data.getDoubleExtra("longitude", 0.0))
            openLocationRequestCode -> onOpenLocationListener(ok)
        }
    }
}
