/*
 * Renders a contact Bundle through ContactQrGenerator and reads it back with ZXing's QR reader.
 * The expected text shows the vCard that is built: the name trimmed, an N line made from lastname
 * and firstname, and blank fields left out. A non-QR format yields null, and an unknown format
 * name falls back to QR.
 */
package app.qrcode

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle

import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactQrGeneratorTest {

    /**
     * The name carries outer spaces and email is only spaces, so FN comes out trimmed and no EMAIL
     * line appears.
     */
    private fun contact() = Bundle().apply {
        putString("name", " Łukasz Nowak ")
        putString("firstname", "Łukasz")
        putString("lastname", "Nowak")
        putString("phone", "+48 22 123 45 67")
        putString("email", "  ")
        putString("company", "Quatadex")
    }

    @Test
    fun contactBecomesReadableQrCode() {
        val bitmap = ContactQrGenerator(contact(), "QR_CODE", 100).toBitmap()

        assertEquals(100, bitmap.width)
        // The top-left pixel is white, part of the margin around the code.
        assertEquals(Color.WHITE, bitmap.getPixel(0, 0))
        assertEquals(
            "BEGIN:VCARD\nVERSION:3.0\nFN;CHARSET=UTF-8:Łukasz Nowak\nN;CHARSET=UTF-8:Nowak;Łukasz\n" +
                "TEL;WORK:+48 22 123 45 67\nORG;CHARSET=UTF-8:Quatadex\nEND:VCARD",
            read(bitmap)
        )
    }

    @Test
    fun otherFormatGivesNoBitmapAndUnknownFallsBackToQr() {
        assertNull(ContactQrGenerator(contact(), "EAN_13", 400).toBitmap())
        assertNotNull(ContactQrGenerator(contact(), "NO_SUCH_FORMAT", 400).toBitmap())
    }

    private fun read(bitmap: Bitmap): String {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // The luminance source takes ARGB ints in row order, as getPixels fills them.
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    }
}
