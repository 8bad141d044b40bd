package com.velvefen.manager.views

import android.app.ProgressDialog
import android.content.Context

/**
 * 加载中对话框
 */
class LoadingDialog(context: Context, theme: Int) : ProgressDialog(context, theme)
