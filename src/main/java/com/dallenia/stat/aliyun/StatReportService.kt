/*
 * Started service that hands each start intent to the shared StatReportReceiver with the service
 * as its context. It cannot be bound, and START_NOT_STICKY means it is not restarted with a null
 * intent after being killed.
 */
package com.dallenia.stat.aliyun

import android.app.Service
import android.content.Intent

class StatReportService : Service() {
    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        StatReportReceiver.instance.onReceive(this, intent)
        return START_NOT_STICKY
    }
}
