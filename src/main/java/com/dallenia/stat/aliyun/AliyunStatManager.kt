/*
 * track turns each event into one JSON object built from the current common params plus eventId,
 * channel and adId, and collects it in logs. report wraps the batch as {"__logs__":[...]} and
 * POSTs it on a new thread.
 */
package com.dallenia.stat.aliyun

import com.dallenia.stat.StatEntity
import org.json.JSONArray
import org.json.JSONObject
import java.net.URL
import kotlin.concurrent.thread

// Queues the logs and uploads them, each with the common params, to the log store `star` at `stat.endpoint`.
class AliyunStatManager {
    private val commonParam = HashMap<String, String?>()
    private var logs = JSONArray()

    fun putCommonParam(key: String, value: String?) {
        commonParam[key] = value
    }

    fun track(statEntity: StatEntity) {
        // The params are copied into each log when it is tracked, so later putCommonParam calls do
        // not change queued logs. putOpt skips a null channel or adId.
        logs.put(JSONObject(commonParam).put("eventId", statEntity.getEventId())
            .putOpt("channel", statEntity.channel).putOpt("adId", statEntity.adId))
    }

    fun report() {
        // The batch is captured and logs replaced before the upload starts, so events tracked
        // afterwards go into the next report. An empty batch is still posted.
        val body = JSONObject().put("__logs__", logs).toString()
        val url = URL(System.getProperty("stat.endpoint", "http://localhost:8080") + "/logstores/star/track")
        logs = JSONArray()
        // Opening the input stream makes the connection send the request and read the reply. A
        // failure is only printed, and that batch is lost.
        thread {
            try {
                val connection = url.openConnection()
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toByteArray()) }
                connection.inputStream.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
