/*
 * Turns stat calls into intents, with a distinct action for tracked events, common parameters and
 * report requests, and hands each one to sendIntent. sendIntent either broadcasts it within the
 * app or starts StatReportService, depending on the OS version. isAllowed rejects a fixed set of
 * event keys, and trackEvent stamps the event key onto the entity before it is sent.
 */
package com.dallenia.stat.aliyun

import android.content.ComponentName
import android.content.Intent
import android.os.Build
import com.dallenia.star.baselib.utils.Utils
import com.dallenia.stat.StatEntity
import com.dallenia.stat.StatSink

class AliyunStatSender : StatSink {

    /**
     * Keys on this list make isAllowed return false; matching is exact and case-sensitive.
     */
    private val blockedEvents = listOf("add_to_cart", "coins_click", "purchase",
        "sign_in_success", "sign_up_success")

    // From O on the intent is broadcast to the registered receiver; below O it goes to StatReportService.
    private fun sendIntent(intent: Intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Setting the package limits the broadcast to this app, where StatReportReceiver
            // listens for these same action strings.
            intent.setPackage(Utils.getApp().packageName)
            try {
                Utils.getApp().sendBroadcast(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            intent.component = ComponentName(Utils.getApp(), StatReportService::class.java)
            try {
                Utils.getApp().startService(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun isAllowed(key: String): Boolean {
        return !blockedEvents.contains(key)
    }
    override fun report() = sendIntent(Intent("com.easygame.happy.stat.report"))

    override fun setCommonParam(key: String, value: String?) {
        // The action strings and extra names here must match what StatReportReceiver filters on
        // and reads, or the intent is silently ignored.
        val intent = Intent("com.easygame.happy.stat.common.param")
        intent.putExtra("key", key)
        intent.putExtra("value", value)
        sendIntent(intent)
    }

    override fun trackEvent(eventKey: String, statEntity: StatEntity?, commonParam: HashMap<String, String>?) {
        // A null entity is replaced by a fresh StatEntity, so the event still goes out carrying
        // only its id; the receiver drops any entity whose id is empty.
        val entity = statEntity ?: StatEntity()
        entity.setEventId(eventKey)

        val intent = Intent("com.easygame.happy.stat")
        intent.putExtra("statEntity", entity)

        sendIntent(intent)
    }
}
