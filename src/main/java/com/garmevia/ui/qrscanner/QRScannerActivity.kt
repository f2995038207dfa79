/*
 * Takes a camera photo and decodes a QR code from it with ZXing, returning the decoded text as the
 * code extra. The camera is launched only on a fresh start, so a recreated activity waits for the
 * pending result instead of opening a second capture.
 */
package com.garmevia.ui.qrscanner

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

class QRScannerActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), 0)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // When no output URI is given, the camera returns a small thumbnail bitmap under the data
        // extra.
        @Suppress("DEPRECATION") val picture = data?.extras?.get("data") as? Bitmap
        // The bitmap is decoded only when the camera reported RESULT_OK.
        val code = picture?.takeIf { resultCode == RESULT_OK }?.let(::decode)
        setResult(if (code == null) RESULT_CANCELED else RESULT_OK, Intent().putExtra("code", code))
        finish()
    }

    private fun decode(picture: Bitmap): String? {
        // A 160 by 120 thumbnail yields 19200 ARGB pixel ints.
        val pixels = IntArray(picture.width * picture.height)
        picture.getPixels(pixels, 0, picture.width, 0, 0, picture.width, picture.height)
        val source = RGBLuminanceSource(picture.width, picture.height, pixels)
        // ZXing reports not-found, checksum and format failures as ReaderException, and these map
        // to null and so to RESULT_CANCELED.
        return try { QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text } catch (e: ReaderException) { null }
    }
}
