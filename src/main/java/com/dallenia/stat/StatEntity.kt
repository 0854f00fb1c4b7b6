/*
 * Parcelable stat record. writeToParcel writes channel, adId and eventId as one string array in
 * that order, and createFromParcel reads them back by index 0 to 2, so the two must stay in step.
 * eventId is set only through setEventId, never through the constructor.
 */
package com.dallenia.stat

import android.os.Parcel
import android.os.Parcelable

class StatEntity(var channel: String? = null, var adId: String? = null) : Parcelable {
    private var mEventId: String? = null

    fun getEventId() = mEventId

    fun setEventId(eventId: String?) {
        mEventId = eventId
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeStringArray(arrayOf(channel, adId, mEventId))
    }

    companion object CREATOR : Parcelable.Creator<StatEntity> {
        override fun createFromParcel(source: Parcel) = source.createStringArray()!!.let {
            StatEntity(it[0], it[1]).apply { setEventId(it[2]) }
        }

        override fun newArray(size: Int) = arrayOfNulls<StatEntity>(size)
    }
}
