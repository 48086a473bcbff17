/*
 * Named property set whose translate and copy return events, plus setters for dedupe key,
 * timestamp and count.
 */
package net.solbeno.zeppa.event.core

interface LoggableEvent : Properties {
    val eventString: String
    override fun translate(mapping: EventMapping): LoggableEvent
    override fun copy(): LoggableEvent
    fun setDedupeKey(key: Short)
    fun setClientTimestamp(timestamp: Long)
    fun setCount(count: Int)
}
