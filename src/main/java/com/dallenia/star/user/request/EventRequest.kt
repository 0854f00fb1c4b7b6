/*
 * Both calls POST to the event server on the IO dispatcher and parse the reply
 * {"head":{"code","msg"},"data":{"prize","amount"}} into a BaseResponse. A reward request sends
 * atInfo as the body, and a lottery request sends an empty body. post returns a response or
 * throws; network and JSON errors go to the caller.
 */
package com.dallenia.star.user.request

import com.common.data.response.BaseResponse
import com.common.data.response.ResponseHead
import com.dallenia.star.data.LotteryRemoteData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URL

// Posts to the event server at the system property `event.server`.
class EventRequest {
    suspend fun fetchReward(atInfo: String) = post("/event/reward", atInfo)

    suspend fun fetchLottery() = post("/event/lottery", "")

    private suspend fun post(path: String, body: String): BaseResponse<LotteryRemoteData>? = withContext(Dispatchers.IO) {
        // The property is read on every call, so changing it affects the next request; it defaults
        // to localhost:8080.
        val connection = URL(System.getProperty("event.server", "http://localhost:8080") + path).openConnection()
        // Enabling output makes HttpURLConnection send a POST with the written body.
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toByteArray()) }
        val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        val head = json.getJSONObject("head")
        // A missing or null data gives a null data field, while a missing head or code throws.
        val data = json.optJSONObject("data")?.let { LotteryRemoteData(it.getString("prize"), it.getInt("amount")) }
        BaseResponse(ResponseHead(head.getInt("code"), head.getString("msg")), data)
    }
}
