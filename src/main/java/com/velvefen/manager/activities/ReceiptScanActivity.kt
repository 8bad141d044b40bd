/*
 * Swaps in the receipt layout through layoutId, then fills the amount text from the shop_pay extra
 * once the base onCreate has set the content view.
 */
package com.velvefen.manager.activities

import android.os.Bundle
import android.widget.TextView
import com.velvefen.manager.R

/**
 * 小票扫码: scans like ScanActivity and shows the amount to be paid ("shop_pay").
 */
class ReceiptScanActivity : ScanActivity() {
    override val layoutId = R.layout.activity_receipt_scan

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.tv_amount).text = intent.getStringExtra("shop_pay")
    }
}
