package net.solbeno.zeppa.event.core

/**
 * Callbacks for events and user identification; both default to no-op.
 */
@Suppress("unused")
interface EventLoggerHook {
    fun onEvent(event: LoggableEvent) {
        // no-op
    }

    fun onIdentifyUser(properties: Properties) {
        // no-op
    }
}
