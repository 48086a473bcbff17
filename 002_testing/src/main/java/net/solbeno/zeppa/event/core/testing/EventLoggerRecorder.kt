/*
 * Test EventLogger that records logged events and identified user properties in separate lists,
 * while typeList keeps the interleaved order of both kinds of call.
 */
package net.solbeno.zeppa.event.core.testing

import net.solbeno.zeppa.event.core.EventLogger
import net.solbeno.zeppa.event.core.LoggableEvent
import net.solbeno.zeppa.event.core.Properties

class EventLoggerRecorder: EventLogger {

    private val eventList = ArrayList<LoggableEvent>()
    private val userPropertyList = ArrayList<Properties>()
    /**
     * One entry per call, so the nth EVENT entry pairs with events[n].
     */
    private val typeList = ArrayList<Type>()

    /**
     * Views over the live lists, so later calls or clear change what callers already hold.
     */
    val events: List<LoggableEvent> get() = eventList
    val userProperties: List<Properties> get() = userPropertyList
    val types: List<Type> get() = typeList

    @Synchronized
    override fun log(event: LoggableEvent) {
        eventList.add(event)
        typeList.add(Type.EVENT)
    }

    @Synchronized
    override fun identifyUser(properties: Properties) {
        userPropertyList.add(properties)
        typeList.add(Type.USER_PROPERTY)
    }

    fun clear() {
        eventList.clear()
        userPropertyList.clear()
        typeList.clear()
    }

    enum class Type { EVENT, USER_PROPERTY }
}
