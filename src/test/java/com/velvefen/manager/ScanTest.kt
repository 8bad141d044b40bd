/*
 * Checks both scan screens by handing them ZXing results directly. scanned() encodes text as a QR
 * matrix, turns it into ARGB pixels and decodes it back with MultiFormatReader, so each activity
 * receives a real BarcodeResult. A scan must end with RESULT_OK and the text in the scan_result
 * extra, and back must end with RESULT_CANCELED and no data. The receipt screen also shows the
 * amount it receives in its shop_pay extra.
 */
package com.velvefen.manager

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.BarcodeResult
import com.velvefen.manager.activities.ReceiptScanActivity
import com.velvefen.manager.activities.ScanActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 12: the two scan screens. There is no camera here: the test decodes a QR image itself. */
@RunWith(RobolectricTestRunner::class)
class ScanTest {
    /**
     * The pixel array is row-major: index i is column i % size and row i / size, which is why
     * matrix is read x first. Set modules become opaque black 0xFF000000 and the rest -1, which is
     * opaque white. decode throws if no code is found, so a bad image fails the test here and not
     * later in an assertion.
     */
    private fun scanned(text: String): BarcodeResult {
        val size = 120
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        val pixels = IntArray(size * size) { if (matrix[it % size, it / size]) 0xFF000000.toInt() else -1 }
        val result = MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(size, size, pixels))))
        return BarcodeResult(result, null)
    }

    /**
     * Shared checks for a successful scan. ReceiptScanActivity is passed here too, so it must be a
     * subclass of ScanActivity.
     */
    private fun assertReturned(scan: ScanActivity, text: String) {
        assertEquals(Activity.RESULT_OK, shadowOf(scan).resultCode)
        assertEquals(text, shadowOf(scan).resultIntent.getStringExtra("scan_result"))
        assertTrue(scan.isFinishing)
    }

    @Test
    fun scanReturnsTheDecodedText() {
        val scan = Robolectric.buildActivity(ScanActivity::class.java).setup().get()
        scan.barcodeResult(scanned("https://example.com/order/42"))
        assertReturned(scan, "https://example.com/order/42")
    }

    @Test
    fun receiptScanShowsTheAmountAndReturnsTheDecodedText() {
        val intent = Intent().putExtra("shop_pay", "￥12.50")
        val scan = Robolectric.buildActivity(ReceiptScanActivity::class.java, intent).setup().get()
        assertEquals("￥12.50", scan.findViewById<TextView>(R.id.tv_amount).text)
        scan.barcodeResult(scanned("PAY-0042"))
        assertReturned(scan, "PAY-0042")
    }

    @Test
    fun backGivesNoResult() {
        val scan = Robolectric.buildActivity(ScanActivity::class.java).setup().get()
        // Back goes through the dispatcher, as the system would send it, so any callback the
        // activity registers there runs.
        scan.onBackPressedDispatcher.onBackPressed()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).resultCode)
        assertNull(shadowOf(scan).resultIntent)
        assertTrue(scan.isFinishing)
    }
}
