/*
 * Holds a nullable view for subclasses, which destroy() clears.
 */
package com.velvefen.manager.activities.pushSetting

open class BasePresenter<View : BaseView> protected constructor(protected var view: View?) {
    fun destroy() {
        view = null
    }
}
