/*
 * Scroll listener that gives the app bar an elevation of 8 once the content scrolls past its top
 * while status bar checking is on. Also a runnable that hides the error panel.
 */
package sdk.internal.ui.view

import android.view.ViewTreeObserver
import com.garmevia.ui.view.ErrorView
import com.garmevia.ui.view.GarmeviaAppBar
import sdk.internal.data.common.hide

class AppBarScrollListener(private val appBar: GarmeviaAppBar) : ViewTreeObserver.OnScrollChangedListener {
    override fun onScrollChanged() {
        appBar.elevation = if (appBar.checkStatusBar && appBar.contentView.scrollY > 0) 8f else 0f
    }
}

class HideErrorViewRunnable(private val errorView: ErrorView) : Runnable {
    override fun run() = errorView.hide()
}
