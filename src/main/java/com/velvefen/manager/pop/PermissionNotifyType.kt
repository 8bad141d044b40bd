/*
 * Each constant carries the banner title and message that PermissionNotifyPop shows, joined by a
 * newline.
 */
package com.velvefen.manager.pop

/**
 * What a permission is asked for, told to the user while it is asked.
 */
enum class PermissionNotifyType(val title: String, val message: String) {
    CAMERA("相机权限使用说明", "用于拍照上传图片"),
    STORAGE("存储权限使用说明", "用于选择相册图片上传")
}
