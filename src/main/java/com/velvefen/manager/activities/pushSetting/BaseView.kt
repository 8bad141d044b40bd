/*
 * Marker interface with no members that bounds BasePresenter's view type.
 */
package com.velvefen.manager.activities.pushSetting

interface BaseView
