/*
 * Runs in one of two modes, chosen by whether the location extra is present. Without it, the user
 * types a latitude and longitude, and the Choose button returns them as the latitude and longitude
 * double extras. With it, the place is shown and the button hands a geo URI to another app. In
 * that second mode, any result from the other app, even a cancel, is reported as RESULT_OK.
 */
package com.garmevia.ui.map

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.garmevia.garmevia.R
import sdk.internal.bridge.params.LocationParams

class GarmeviaMapActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val place = intent.getSerializableExtra("location") as LocationParams?
        if (place == null) {
            val latitude = coordinate(R.string.garmevia_latitude)
            val longitude = coordinate(R.string.garmevia_longitude)
            layout.addView(latitude)
            layout.addView(longitude)
            layout.addView(Button(this).apply {
                setText(R.string.garmevia_choose)
                setOnClickListener {
                    // Text that does not parse as a double, such as an empty field, makes the
                    // click do nothing and keeps the screen open; for example, 52.5 and 13.4 both
                    // parse.
                    val lat = latitude.text.toString().toDoubleOrNull() ?: return@setOnClickListener
                    val lng = longitude.text.toString().toDoubleOrNull() ?: return@setOnClickListener
                    setResult(RESULT_OK, Intent().putExtra("latitude", lat).putExtra("longitude", lng))
                    finish()
                }
            })
        } else {
            val coordinates = "${place.latitude},${place.longitude}"
            layout.addView(TextView(this).apply { text = "${place.name}\n$coordinates" })
            layout.addView(Button(this).apply {
                setText(R.string.garmevia_open_map)
                setOnClickListener {
                    // For latitude 52.5, longitude 13.4 and the name Town Hall, the URI is
                    // geo:52.5,13.4?q=52.5,13.4(Town%20Hall).
                    this@GarmeviaMapActivity.startActivityForResult(Intent(Intent.ACTION_VIEW, Uri.parse("geo:$coordinates?q=$coordinates(${Uri.encode(place.name)})")), 0)
                }
            })
        }
        setContentView(layout)
    }

    private fun coordinate(hint: Int) = EditText(this).apply { setHint(hint) }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        setResult(RESULT_OK)
        finish()
    }
}
