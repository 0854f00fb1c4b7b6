/*
 * Holds the Application; getApp throws until init has stored one.
 */
package com.dallenia.star.baselib.utils

import android.app.Application

object Utils {
    private lateinit var sApp: Application

    fun init(app: Application) {
        sApp = app
    }

    fun getApp(): Application = sApp
}
