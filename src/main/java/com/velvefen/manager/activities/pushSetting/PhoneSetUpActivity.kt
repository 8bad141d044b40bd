/*
 * Picks a setup layout from Build.MANUFACTURER, then wires the header shared by those layouts: it
 * sets the title text to 接单设置 and makes the back button finish the activity.
 */
package com.velvefen.manager.activities.pushSetting

import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.velvefen.manager.R

// 根据手机型号设置不同界面
class PhoneSetUpActivity : AppCompatActivity() {
    private var phoneManu = ""
    private var btnBack: Button? = null
    private var tvTitle: TextView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        phoneManu = Build.MANUFACTURER
        // Matches ignore case, so "huawei" or "XIAOMI" still match; Samsung is matched by either
        // 三星 or SANSUNG, exactly as written.
        if (phoneManu.equals("HUAWEI", ignoreCase = true)) {
            setContentView(R.layout.activity_phonesetup_huawei)
        } else if (phoneManu.equals("OPPO", ignoreCase = true)) {
            setContentView(R.layout.activity_phontsetup_oppo)
        } else if (phoneManu.equals("VIVO", ignoreCase = true)) {
            setContentView(R.layout.activity_phonesetup_vivo)
        } else if (phoneManu.equals("Xiaomi", ignoreCase = true)) {
            setContentView(R.layout.activity_phonesetup_xiaomi)
        } else if (phoneManu.equals("Meizu", ignoreCase = true)) {
            setContentView(R.layout.activity_phonesetup_meizu)
        } else if (phoneManu.equals("三星", ignoreCase = true) || phoneManu.equals("SANSUNG", ignoreCase = true)) {
            setContentView(R.layout.activity_phonesetup_sansung)
        } else {
            // Any manufacturer not listed above falls back to the same layout the OPPO branch
            // uses.
            setContentView(R.layout.activity_phontsetup_oppo)
        }
        // The cast to non-null TextView throws if the chosen layout lacks head_titleView, so every
        // layout above must contain that header view.
        tvTitle = findViewById<View>(R.id.head_titleView) as TextView
        tvTitle?.text = "接单设置"
        // 返回
        btnBack = findViewById(R.id.head_back_button)
        btnBack?.setOnClickListener { finish() }
    }
}
