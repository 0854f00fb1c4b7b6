/*
 * Receives the three stat actions sent by AliyunStatSender and forwards each to one
 * AliyunStatManager: entities to track, report requests to report, and key/value pairs to
 * putCommonParam. The private constructor and lazy instance give a single receiver. register must
 * be called on that instance before any broadcast is handled.
 */
package com.dallenia.stat.aliyun

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.text.TextUtils
import com.dallenia.star.baselib.utils.Utils
import com.dallenia.stat.StatEntity

class StatReportReceiver private constructor() : BroadcastReceiver() {
    /**
     * Created once with the receiver, so all three actions act on the same manager.
     */
    private val statManager = AliyunStatManager()

    fun register() {
        val intentFilter = IntentFilter().apply {
            addAction("com.easygame.happy.stat")
            addAction("com.easygame.happy.stat.common.param")
            addAction("com.easygame.happy.stat.report")
        }
        // RECEIVER_NOT_EXPORTED stops other apps from delivering to this receiver; this overload
        // with flags is only used from Tiramisu on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Utils.getApp().registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            Utils.getApp().registerReceiver(this, intentFilter)
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent is ignored, and unknown actions fall through the when with no effect.
        intent ?: return
        when {
            TextUtils.equals(intent.action, "com.easygame.happy.stat") -> {
                @Suppress("DEPRECATION")
                val statEntity = intent.getParcelableExtra<StatEntity>("statEntity")
                // A missing entity, or a null or empty event id, fails this check, so the !! below
                // cannot throw.
                if (statEntity?.getEventId().orEmpty().isNotEmpty()) {
                    statManager.track(statEntity!!)
                }
            }
            TextUtils.equals(intent.action, "com.easygame.happy.stat.report") -> statManager.report()
            TextUtils.equals(intent.action, "com.easygame.happy.stat.common.param") -> {
                val key = intent.getStringExtra("key")
                val value = intent.getStringExtra("value")
                // A null or empty key drops the update, while a null value is still passed on to
                // the manager.
                if (!TextUtils.isEmpty(key)) {
                    statManager.putCommonParam(key!!, value)
                }
            }
        }
    }

    companion object {
        /**
         * SYNCHRONIZED lazy builds the receiver once, even if it is first reached from several
         * threads at the same time.
         */
        val instance: StatReportReceiver by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { StatReportReceiver() }
    }
}
