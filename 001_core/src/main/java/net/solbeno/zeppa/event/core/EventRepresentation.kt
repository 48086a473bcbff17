package net.solbeno.zeppa.event.core

/**
 * Something a caller can log that turns into a [LoggableEvent].
 */
interface EventRepresentation {
    fun toEvent(): LoggableEvent
}
