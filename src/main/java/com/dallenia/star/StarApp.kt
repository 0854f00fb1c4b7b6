/*
 * Sets up the process at start. Utils.init runs first so that later getApp calls, such as
 * DaoUtilsStore's, find the app. Then the stat receiver is registered and AliyunStatSender is made
 * the only stat sink.
 */
package com.dallenia.star

import android.app.Application
import com.dallenia.star.baselib.utils.Utils
import com.dallenia.stat.StatManager
import com.dallenia.stat.aliyun.AliyunStatSender
import com.dallenia.stat.aliyun.StatReportReceiver

class StarApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Utils.init(this)
        StatReportReceiver.instance.register()
        StatManager.sinks = listOf(AliyunStatSender())
    }
}
