package com.dallenia.star.data

/** The prize that the event server drew. */
class LotteryRemoteData(val prize: String, val amount: Int)
