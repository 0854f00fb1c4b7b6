/*
 * Fans stat events out to the installed sinks. logEvent reaches only the sinks whose isAllowed
 * accepts the key and passes them this object's own commonParam map. report does the same, then
 * asks every sink to send, whether or not it allowed the key. Until sinks is set, everything is a
 * no-op.
 */
package com.dallenia.stat

object StatManager {
    var sinks: List<StatSink> = emptyList()
    private val commonParam = HashMap<String, String>()

    // Tracks the event, then asks each sink to send what it holds.
    fun report(key: String, entity: StatEntity? = null) {
        logEvent(key, entity)
        sinks.forEach { it.report() }
    }

    fun logEvent(key: String, entity: StatEntity? = null) {
        sinks.filter { it.isAllowed(key) }.forEach { it.trackEvent(key, entity, commonParam) }
    }

    fun setCommonParam(key: String, value: String) {
        commonParam[key] = value
        sinks.forEach { it.setCommonParam(key, value) }
    }
}
