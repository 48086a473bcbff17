package net.solbeno.zeppa.event.core

/**
 * Contract for sinks that receive events and user properties.
 */
interface EventLogger {
    fun log(loggable: EventRepresentation){
        log(loggable.toEvent())
    }

    fun log(event: LoggableEvent)

    fun identifyUser(properties: Properties)
}
