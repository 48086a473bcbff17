/*
 * Drops any event whose event string is in the blacklist. Everything else, including every
 * identifyUser call, goes to the wrapped logger.
 */
package net.solbeno.zeppa.event.core

class EventBlacklistFilter(private val blacklist: Set<String>, val logger: EventLogger) : EventLogger {
    override fun log(event: LoggableEvent) {
        if (event.eventString in blacklist) {
            return
        }
        this.logger.log(event)
    }

    override fun identifyUser(properties: Properties) {
        this.logger.identifyUser(properties)
    }
}
