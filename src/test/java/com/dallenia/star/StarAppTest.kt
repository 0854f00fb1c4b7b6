/*
 * Robolectric tests that boot StarApp against a StubServer on a free port and point event.server
 * and stat.endpoint at it. They open ChatActivity with and without extras, check history paging
 * and trimming for both chat tables, and drive the reward and small lotteries. They also check
 * that stat events reach the log store "star" with their common params. JUnit builds a new
 * instance per test, so each test gets a fresh server with an empty store, and log counts start at
 * zero.
 */
package com.dallenia.star

import android.content.Intent
import android.os.Bundle
import android.os.Looper.getMainLooper
import androidx.lifecycle.ViewModelProvider
import com.dallenia.star.baselib.utils.Utils
import com.dallenia.star.data.ChatData
import com.dallenia.star.db.*
import com.dallenia.star.state.ChatViewModel
import com.dallenia.stat.*
import com.dallenia.stat.aliyun.*
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class StarAppTest {
    /**
     * start(0) lets the system pick a free port, which url then reads from the server's address.
     */
    private val server = Class.forName("StubServer").getMethod("start", Int::class.java).invoke(null, 0) as HttpServer
    private val url = "http://localhost:${server.address.port}"
    private val app = RuntimeEnvironment.getApplication()

    init {
        // Both clients read these properties on every request, so setting them here before any
        // test runs is enough, and later changes apply at once.
        for (setting in listOf("event.server", "stat.endpoint")) System.setProperty(setting, url)
    }

    @After
    fun stopStubServer() = server.stop(0)

    /**
     * Returns the first non-null value. Each try first runs pending main-looper work so that
     * posted LiveData updates land, and 100 tries of 50 ms give up after about 5 seconds.
     */
    private fun <T> await(value: () -> T?): T {
        repeat(100) {
            shadowOf(getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    /**
     * Lists every log uploaded to the store "star" so far, across all reports.
     */
    private fun logs() = JSONArray(URL("$url/logstores/star").readText()).let { logs ->
        (0 until logs.length()).map { logs.getJSONObject(it) }
    }

    /**
     * Waits until exactly count logs have this eventId and returns the last; for example, count 2
     * waits for the second failure.
     */
    private fun awaitLog(eventId: String, count: Int = 1) =
        await { logs().filter { it.getString("eventId") == eventId }.takeIf { it.size == count }?.last() }

    /**
     * setup runs create, start and resume. The provider then returns the same ChatViewModel,
     * because it reads the activity's own store.
     */
    private fun open(extras: Bundle = Bundle()): ChatViewModel {
        val activity = Robolectric.buildActivity(ChatActivity::class.java, Intent().putExtras(extras)).setup().get()
        return ViewModelProvider(activity)[ChatViewModel::class.java]
    }

    // 57 rows show the newest 20; 300 are trimmed to the newest 100; gives what no rows show.
    private fun openHistory(dao: ChatDaoUtils, list: (ChatViewModel) -> List<ChatData>?): List<ChatData>? {
        for (rows in listOf(57, 300, 0)) {
            // Emptying the table first makes each pass start from exactly rows rows.
            dao.db.delete(dao.table, null, null)
            // Texts are m0 to m(rows-1) in _id order, so the newest row holds the highest number.
            repeat(rows) { dao.db.execSQL("INSERT INTO ${dao.table} (sender, text) VALUES ('u', ?)", arrayOf("m$it")) }
            val shown = list(open())
            if (rows == 0) return shown
            // With 57 rows this expects m37 to m56; with 300 rows, m280 to m299.
            assertEquals((rows - 20 until rows).map { "m$it" }, shown?.map { it.text })
            // Trimming applies only above 100 rows, so 57 rows stay 57 and 300 become 100.
            assertEquals(minOf(rows, 100).toLong(), dao.count())
        }
        return null
    }

    @Test
    fun appBoots() {
        // Checks what StarApp.onCreate leaves behind: the stored app, the single sink and the
        // registered receiver.
        assertTrue(Utils.getApp() is StarApp)
        assertTrue(StatManager.sinks.single() is AliyunStatSender)
        assertTrue(shadowOf(app).registeredReceivers.any { it.broadcastReceiver === StatReportReceiver.instance })
    }

    @Test
    fun openChatWithLaunchOptions() {
        // Without extras, hideEdit is expected to be false and mFrom an empty string.
        val chat = open(Bundle().apply { putBoolean("hide_edit", true); putString("from", "push") })
        assertTrue(chat.hideEdit.get())
        assertEquals("push", chat.mFrom)
        assertFalse(open().hideEdit.get())
        assertEquals("", open().mFrom)
    }

    @Test
    fun cityHistory() =
        assertEquals(emptyList<ChatData>(), openHistory(DaoUtilsStore.getInstance().chatDaoUtils) { it.cityListLiveData.value })

    @Test
    fun familyHistory() =
        assertNull(openHistory(DaoUtilsStore.getInstance().chatFamilyDaoUtils) { it.familyListLiveData.value })

    /**
     * Walks the reward flow through the server's replies: missing ad info, a first success, a
     * reused atInfo, then an unreachable server. Each failure adds one more reward_server_fail
     * log.
     */
    @Test
    fun rewardLottery() {
        val chat = open()
        // An empty atInfo makes the server answer code 1 "no ad info", which is expected both as a
        // Toast and as a failure log.
        chat.requestLottery(app, "", "admob", "7")
        awaitLog("reward_server_fail")
        assertEquals("no ad info", getTextOfLatestToast())
        // A new atInfo succeeds, so a reward_done log carrying the channel and the drawn lottery
        // are expected.
        chat.requestLottery(app, "ad-1", "admob", "7")
        assertEquals("admob", awaitLog("reward_done").getString("channel"))
        assertTrue(chat.mRewardSuccess && chat.lotteryLiveData.value != null)
        // The server keeps used atInfo values, so repeating "ad-1" is refused.
        chat.requestLottery(app, "ad-1", "admob", "7")
        awaitLog("reward_server_fail", 2)
        assertEquals("reward already taken", getTextOfLatestToast())
        // The next request cannot reach a server at port 1, and the failure is expected to log
        // like a refused one.
        System.setProperty("event.server", "http://localhost:1")
        chat.requestLottery(app, "ad-2", "admob", "7")
        awaitLog("reward_server_fail", 3)
    }

    @Test
    fun smallLotteryIsTrackedWithNextReport() {
        val chat = open()
        chat.lotterySmall(app)
        await { chat.lotterySmallLiveData.value }
        // This report uploads the queued logs, so lottery_small is expected to reach the store
        // afterwards.
        StatManager.report("chat_open")
        awaitLog("lottery_small")
    }

    @Test
    fun statEventsReachLogStoreWithCommonParams() {
        StatManager.setCommonParam("uid", "42")
        // An entry with an empty key is expected to be absent from uploaded logs, as asserted
        // below.
        StatManager.setCommonParam("", "dropped")
        // purchase is expected never to reach the store, while coins_show is queued and sent with
        // the report.
        StatManager.logEvent("purchase")
        StatManager.logEvent("coins_show")
        StatManager.report("chat_open", StatEntity(channel = "push", adId = "9"))
        val log = awaitLog("chat_open")
        assertEquals("42", log.getString("uid"))
        assertFalse(log.has(""))
        // The store should hold only the queued coins_show and then chat_open, in that order.
        assertEquals(listOf("coins_show", "chat_open"), logs().map { it.getString("eventId") })
    }

    @Test
    fun statReportServiceHandsIntentsToReceiver() {
        val entity = StatEntity().apply { setEventId("service_event") }
        // The first intent carries the entity and the second only the report action; the entity's
        // log is expected once both have run.
        for (intent in listOf(Intent("com.easygame.happy.stat").putExtra("statEntity", entity),
                Intent("com.easygame.happy.stat.report"))) {
            // Each intent runs through a freshly created service's onStartCommand, which hands it
            // to the receiver.
            Robolectric.buildService(StatReportService::class.java, intent).create().startCommand(0, 1)
        }
        awaitLog("service_event")
    }
}
