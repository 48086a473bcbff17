/*
 * Hands EventGate a callback that logs a copy of the template event carrying the passed count, so
 * the template itself stays unchanged.
 */
package net.solbeno.zeppa.event.core

class LoggingEventGate(private val event: LoggableEvent, queueSizeLimit: Int = 1024) : EventGate(queueSizeLimit, { count, logger ->
            logger.log(event.copy().apply { setCount(count) })
}) {

    constructor(event: LoggableEvent, logger: EventLogger, queueSizeLimit: Int = 1024):
            this(event, queueSizeLimit) {
        this.logger = logger
    }
}
