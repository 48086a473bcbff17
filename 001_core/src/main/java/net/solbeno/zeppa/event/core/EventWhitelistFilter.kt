/*
 * Forwards only events whose name is in the whitelist; user identification always passes through
 * to the wrapped logger.
 */
package net.solbeno.zeppa.event.core

class EventWhitelistFilter(private val whiteList: Set<String>, val logger: EventLogger): EventLogger {

    override fun log(event: LoggableEvent) {
        if (whiteList.contains(event.eventString)) logger.log(event)
    }

    override fun identifyUser(properties: Properties) {
        logger.identifyUser(properties)
    }
}
