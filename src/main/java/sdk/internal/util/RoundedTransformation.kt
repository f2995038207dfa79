/*
 * Picasso transformation that redraws a bitmap as a rounded rectangle inset by margin, leaving the
 * border transparent. Also a shared holder for a top inset value, which starts at 0.
 */
package sdk.internal.util

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.squareup.picasso.Transformation

class RoundedTransformation(private val radius: Int, private val margin: Int) : Transformation {
    override fun transform(source: Bitmap): Bitmap {
        val output = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) }
        // For a 100 by 100 source with a margin of 4, the drawn area runs from 4,4 to 96,96.
        val bounds = RectF(margin.toFloat(), margin.toFloat(), (source.width - margin).toFloat(), (source.height - margin).toFloat())
        Canvas(output).drawRoundRect(bounds, radius.toFloat(), radius.toFloat(), paint)
        // The source is recycled because a new bitmap is returned in its place.
        source.recycle()
        return output
    }

    /**
     * The key includes both parameters, so results with different radii or margins are cached
     * apart.
     */
    override fun key() = "rounded($radius, $margin)"
}

object StatusBarInset {
    var top = 0
}
