/*
 * Retry click handler that restarts the mini app load through the activity's view model.
 */
package sdk.internal.ui.main

import android.view.View
import com.garmevia.ui.main.GarmeviaActivity

open class RetryOnLoadError(private val activity: GarmeviaActivity) : View.OnClickListener {
    override fun onClick(view: View?) = activity.viewModel.load()
}
