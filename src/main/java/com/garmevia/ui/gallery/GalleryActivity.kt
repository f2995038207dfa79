/*
 * Shows each image URL from the images extra, loaded by Picasso, in a vertical scrolling list.
 * With a missing or empty list, the activity finishes at once with the default canceled result.
 * Otherwise it sets RESULT_OK before showing anything, so any later exit reports success.
 */
package com.garmevia.ui.gallery

import android.app.Activity
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import com.squareup.picasso.Picasso

class GalleryActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val images = intent.getStringArrayListExtra("images").orEmpty()
        if (images.isEmpty()) return finish()
        setResult(RESULT_OK)
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        for (url in images) list.addView(ImageView(this).also { Picasso.get().load(url).into(it) })
        setContentView(ScrollView(this).apply { addView(list) })
    }
}
