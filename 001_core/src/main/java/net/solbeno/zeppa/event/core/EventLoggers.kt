/*
 * Fans each event and user identification out to every logger in a keyed set that can change while
 * logging runs.
 */
package net.solbeno.zeppa.event.core

import java.util.concurrent.ConcurrentHashMap

class EventLoggers @JvmOverloads constructor(immutableLoggers: Map<String, EventLogger> = emptyMap()) : EventLogger {
    /**
     * Copies the given map, so later changes to it do not reach this set.
     */
    protected val loggers = ConcurrentHashMap<String, EventLogger>(immutableLoggers)

    fun put(key: String, logger: EventLogger) = loggers.put(key, logger)
    fun has(key: String) = loggers.containsKey(key)
    fun remove(key: String) = loggers.remove(key)

    override fun log(event: LoggableEvent) {
        loggers.forEach { (_, logger) -> logger.log(event) }
    }

    override fun identifyUser(properties: Properties) {
        loggers.forEach { (_, logger) -> logger.identifyUser(properties) }
    }
}
