/*
 * Shows the name and URL of the registered mini app named by the app_id extra. With no match, the
 * string template prints both as null.
 */
package com.garmevia.ui.about

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import com.garmevia.sdk.Garmevia

class MiniappAboutActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val info = Garmevia.apps[intent.getStringExtra("app_id")]?.settings?.info
        setContentView(TextView(this).apply { text = "${info?.name}\n${info?.url}" })
    }
}
