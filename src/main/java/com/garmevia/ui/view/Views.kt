/*
 * Custom views for the mini app screen, each configured from a bridge parameter object.
 * ActionButtonsView is tinted by an ImageRequest colour, GarmeviaAppBar is titled and coloured by
 * AppParams, BottomTabLayout builds a row of tabs from a TabBar, and ErrorView shows an error with
 * a retry button. Colours go through Color.parseColor, which accepts forms such as #FF0000 and
 * throws IllegalArgumentException on anything it cannot parse.
 */
package com.garmevia.ui.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toolbar
import com.garmevia.garmevia.R
import sdk.internal.bridge.params.AppParams
import sdk.internal.bridge.params.ImageRequest
import sdk.internal.bridge.params.TabBar
import sdk.internal.data.common.hide
import sdk.internal.data.common.reveal

class ActionButtonsView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val more = Button(context).apply { setText(R.string.garmevia_more) }
    private val close = Button(context).apply { setText(R.string.garmevia_close) }

    init { addView(more); addView(close) }

    fun setOnMoreClickListener(listener: OnClickListener) = more.setOnClickListener(listener)
    fun setOnCloseClickListener(listener: OnClickListener) = close.setOnClickListener(listener)
    fun set(request: ImageRequest) = Color.parseColor(request.color).let { more.setTextColor(it); close.setTextColor(it) }
}

class GarmeviaAppBar(context: Context, attrs: AttributeSet?) : Toolbar(context, attrs) {
    /**
     * AppBarScrollListener reads this only while checkStatusBar is true, so assign it before
     * setting that flag.
     */
    lateinit var contentView: View
    var checkStatusBar = false

    fun set(params: AppParams) {
        // A null title or colour leaves the current one unchanged.
        params.title?.let { title = it }
        params.backgroundColor?.let { setBackgroundColor(Color.parseColor(it)) }
    }
}

class BottomTabLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private var listener: (Int) -> Unit = {}

    fun setTabClickListener(listener: (Int) -> Unit) { this.listener = listener }

    fun set(tabBar: TabBar) {
        // Tabs from any earlier call are removed first, so the row always mirrors the latest
        // TabBar.
        removeAllViews()
        // A width of 0 with weight 1 gives every tab an equal share of the row. Each click reports
        // the tab's index, so three items report 0, 1 and 2.
        tabBar.items.forEachIndexed { i, item ->
            addView(Button(context).apply { text = item; setOnClickListener { listener(i) } }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        if (tabBar.items.isEmpty()) hide() else reveal()
    }
}

class ErrorView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    var isShowing = false
    private val title = TextView(context)
    private val text = TextView(context)
    private val retry = Button(context).apply { setText(R.string.garmevia_retry) }

    init {
        orientation = VERTICAL
        addView(title); addView(text); addView(retry)
    }

    fun showError(title: String, text: String, retry: OnClickListener) {
        this.title.text = title
        this.text.text = text
        // The flag is cleared before the caller's retry listener runs, so that code sees the panel
        // as no longer showing.
        this.retry.setOnClickListener { isShowing = false; retry.onClick(it) }
        isShowing = true
        reveal()
    }

    fun showLoadError(retry: OnClickListener) = showError(
        context.getString(R.string.garmevia_error_view_load_error_title), context.getString(R.string.garmevia_error_view_load_error_text), retry
    )
}
