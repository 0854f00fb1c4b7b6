/*
 * Holds the state for a chat screen: it reads two launch flags, loads recent rows from two stored
 * chat tables into LiveData lists, and runs two network draws whose results go to their own
 * LiveData. Each loader first trims its table when it holds more than 250 rows, recounts, then
 * reads at most 20 rows. Both network calls post with postValue and report outcomes to
 * StatManager. Only the reward call sets mRewardSuccess.
 */
package com.dallenia.star.state

import android.content.Context
import android.os.Bundle

import androidx.databinding.ObservableBoolean
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.common.data.response.ResponseChecker
import com.common.net.base.safeLaunch
import com.dallenia.star.baselib.utils.LogUtil
import com.dallenia.star.db.DaoUtilsStore
import com.dallenia.star.data.ChatData
import com.dallenia.star.data.LotteryRemoteData
import com.dallenia.star.user.request.EventRequest
import com.dallenia.stat.StatEntity
import com.dallenia.stat.StatManager

class ChatViewModel : ViewModel() {
    var hideEdit = ObservableBoolean(false)
    var mFrom = ""
    var cityListLiveData = MutableLiveData<ArrayList<ChatData>>()
    var familyListLiveData = MutableLiveData<ArrayList<ChatData>>()
    private var eventRequest: EventRequest = EventRequest()
    var lotteryLiveData = MutableLiveData<LotteryRemoteData>()
    var lotterySmallLiveData = MutableLiveData<LotteryRemoteData>()
    var mRewardSuccess = false

    /**
     * A null bundle leaves hideEdit false and mFrom empty; missing keys fall back to the same
     * defaults.
     */
    fun initBundle(bundle: Bundle?) {
        bundle?.let {
            hideEdit.set(it.getBoolean("hide_edit", false))
            mFrom = it.getString("from", "")
        }
    }

    // Trims the stored chat history once it grows past 250 rows
    private fun checkCityDataMax(count: Long) = when {
        // The argument is count minus 100, so 300 rows passes 200. The when yields deleteExcess's
        // result or false, and the caller uses it to decide whether to recount.
        count > 250 -> {
            DaoUtilsStore.getInstance().chatDaoUtils.deleteExcess((count - 100).toInt())
        }
        else -> false
    }

    /**
     * Family-table twin of checkCityDataMax, with the same 250 threshold and count minus 100
     * argument.
     */
    private fun checkFamilyDataMax(count: Long) = when {
        count > 250 -> {
            DaoUtilsStore.getInstance().chatFamilyDaoUtils.deleteFamilyExcess((count - 100).toInt())
        }
        else -> false
    }

    fun initCityData() {
        var count = DaoUtilsStore.getInstance().chatDaoUtils.count()
        LogUtil.e("dlmu", "count1 = $count")
        // Recounting after a trim keeps the page offset below in line with the table's current
        // size.
        if (checkCityDataMax(count)) {
            count = DaoUtilsStore.getInstance().chatDaoUtils.count()
            LogUtil.e("dlmu", "count after delete = $count")
        }
        val entities = when {
            // With 57 rows this calls queryPage(37, 20), so the page starts 20 rows before the
            // counted total.
            count > 20 -> {
                DaoUtilsStore.getInstance()
                    .chatDaoUtils.queryPage((count - 20).toInt(), 20)
            }
            else -> {
                DaoUtilsStore.getInstance().chatDaoUtils.queryAll()
            }
        }
        LogUtil.e("dlmu", "list size = ${entities.size}")
        // Unlike the family loader, this posts even an empty list, which clears what observers
        // last showed.
        entities.let {
            val datas = ArrayList<ChatData>()
            for (i in it.indices) {
                val chatData = ChatData()
                chatData.copyFromEntity(it[i])
                datas.add(chatData)
            }
            cityListLiveData.postValue(datas)
        }
    }

    fun initFamilyData() {
        var count = DaoUtilsStore.getInstance().chatFamilyDaoUtils.count()
        LogUtil.e("dlmu", "count1 = $count")
        if (checkFamilyDataMax(count)) {
            count = DaoUtilsStore.getInstance().chatFamilyDaoUtils.count()
            LogUtil.e("dlmu", "count after delete = $count")
        }
        val entities = when {
            count > 20 -> {
                DaoUtilsStore.getInstance()
                    .chatFamilyDaoUtils.queryPage((count - 20).toInt(), 20)
            }
            else -> {
                DaoUtilsStore.getInstance().chatFamilyDaoUtils.queryAll()
            }
        }
        LogUtil.e("dlmu", "list size = ${entities.size}")
        // An empty or null result posts nothing, so familyListLiveData keeps its previous value.
        if (!entities.isNullOrEmpty()) {
            val datas = ArrayList<ChatData>()
            for (i in entities.indices) {
                val chatData = ChatData()
                chatData.copyFromFamilyEntity(entities[i])
                datas.add(chatData)
            }
            familyListLiveData.postValue(datas)
        }
    }

    /**
     * Success needs a non-null response whose head passes ResponseChecker. A failed check, a null
     * response and a thrown error all report reward_server_fail.
     */
    fun requestLottery(context: Context, atInfo: String, channel: String, adId: String) {
        safeLaunch(
            block = {
                val baseResponse = eventRequest.fetchReward(atInfo)
                if (baseResponse != null && ResponseChecker.check(context, baseResponse.head)) {
                    // Set only on success and never reset in this class, so it stays true for the
                    // rest of the ViewModel's life.
                    mRewardSuccess = true
                    lotteryLiveData.postValue(baseResponse.data)
                    LogUtil.e("dlmu", "reward lottery done!!!")
                    StatManager.report("reward_done",
                        StatEntity(channel = channel, adId = adId))
                } else {
                    StatManager.report("reward_server_fail",
                        StatEntity(channel = channel, adId = adId))
                }
            },
            error = {
                StatManager.report("reward_server_fail",
                    StatEntity(channel = channel, adId = adId))
            }
        )
    }

    /**
     * Every failure here is silent: a null response, a failed check or an error posts nothing and
     * reports nothing.
     */
    fun lotterySmall(context: Context) {
        safeLaunch(block =
                {
                    val baseResponse = eventRequest.fetchLottery()
                    baseResponse?.let {
                        if (ResponseChecker.check(context, it.head)) {
                            lotterySmallLiveData.postValue(it.data)
                            StatManager.logEvent("lottery_small")
                        }
                    }
                },
                error = { })
    }
}
