/*
 * Contract StatManager drives: filter with isAllowed, queue through trackEvent, send with report.
 */
package com.dallenia.stat

interface StatSink {
    fun isAllowed(key: String): Boolean
    fun report()
    fun setCommonParam(key: String, value: String?)
    fun trackEvent(eventKey: String, statEntity: StatEntity?, commonParam: HashMap<String, String>?)
}
