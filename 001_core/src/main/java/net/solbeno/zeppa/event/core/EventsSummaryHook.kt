/*
 * Hook that counts events whose names are in a given set and keeps only the properties they all
 * share. On request, a summary is logged from that state with the count added, and reset clears
 * both.
 */
package net.solbeno.zeppa.event.core

class EventsSummaryHook(
        val events: Collection<String>
) : EventLoggerHook {
    var count: Int = 0
    var commonProperties: LoggableEvent? = null

    constructor(vararg event: String) : this(setOf(*event))

    override fun onEvent(event: LoggableEvent) = if (events.contains(event.eventString)) record(event) else Unit

    @Synchronized private fun record(event: LoggableEvent) {
        count++
        if (commonProperties == null) {
            commonProperties = event.copy()
        } else {
            commonProperties!!.intersect(event)
        }
    }

    @Synchronized
    fun getSummaryAs(representation: EventRepresentation): LoggableEvent {
        // Needs at least one recorded event, because commonProperties stays null until then;
        // logSummary checks count first.
        return commonProperties!!.copy().apply {
            addAll(representation.toEvent())
            setCount(this@EventsSummaryHook.count)
        }
    }

    fun logSummary(event: EventRepresentation, logger: EventLogger) {
        if (count > 0) logger.log(getSummaryAs(event))
    }

    @Synchronized fun reset() { count = 0; commonProperties = null }
}
