package com.velvefen.manager.activities

import androidx.appcompat.app.AppCompatActivity

/**
 * Names the version request (its OkHttpUtils tag); nothing starts it.
 */
class StartActivity : AppCompatActivity()
