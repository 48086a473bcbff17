package net.solbeno.zeppa.event.core

/**
 * Adds the identified user properties to every {@link LoggableEvent} before passing
 * a copy of it on to the wrapped logger.
 */
class UserPropertiesEventDecorator(
    var logger: EventLogger? = null,
    private val userProperties: MapProperties = MapProperties()
) : EventLogger {
    override fun log(event: LoggableEvent) {
        // With no wrapped logger, events are dropped, but identified user properties still
        // accumulate.
        logger?.let {
            val event: LoggableEvent = event.copy()
            event.addAll(userProperties)
            it.log(event)
        }
    }

    override fun identifyUser(properties: Properties) {
        // Later calls add to earlier properties instead of replacing them.
        userProperties.addAll(properties)
    }
}
