/*
 * Event logger hook that stores every event and user-property set it receives, in arrival order,
 * exposing them through read-only list views.
 */
package net.solbeno.zeppa.event.core.testing

import net.solbeno.zeppa.event.core.EventLoggerHook
import net.solbeno.zeppa.event.core.LoggableEvent
import net.solbeno.zeppa.event.core.Properties

class EventHookRecorder<EventProperties, UserProperties> : EventLoggerHook {

    private val eventList = ArrayList<EventProperties>()
    private val userPropertyList = ArrayList<UserProperties>()

    val events: List<EventProperties> get() = eventList
    val userProperties: List<UserProperties> get() = userPropertyList

    /**
     * The cast is unchecked under erasure, so a mismatched type only fails when an element is read
     * back as EventProperties.
     */
    override fun onEvent(event: LoggableEvent) {
        eventList.add(event as EventProperties)
    }

    override fun onIdentifyUser(properties: Properties) {
        userPropertyList.add(properties as UserProperties)
    }
}
