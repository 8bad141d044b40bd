/*
 * Shows the camera scanner from the layout named by layoutId, stops after the first decoded code
 * and hands that code's text back to the caller as the activity result.
 */
package com.velvefen.manager.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.velvefen.manager.R

/**
 * 扫码: decodes one code with the camera and returns its text as "scan_result".
 */
open class ScanActivity : AppCompatActivity(), BarcodeCallback {
    /**
     * onCreate reads this through the overridable getter, so a subclass can change the layout
     * without touching onCreate.
     */
    protected open val layoutId = R.layout.activity_scan
    private lateinit var barcodeView: DecoratedBarcodeView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId)
        barcodeView = findViewById(R.id.barcode_scanner)
        barcodeView.decodeSingle(this)
    }

    override fun onResume() {
        super.onResume()
        barcodeView.resume()
    }

    override fun onPause() {
        super.onPause()
        // Releases the camera while the screen is hidden; onResume starts it again.
        barcodeView.pause()
    }

    override fun barcodeResult(result: BarcodeResult) {
        setResult(RESULT_OK, Intent().putExtra("scan_result", result.text))
        finish()
    }
}
