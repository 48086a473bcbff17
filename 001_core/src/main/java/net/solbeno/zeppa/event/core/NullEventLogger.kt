/*
 * Drops every event and identify call without forwarding or recording it.
 */
package net.solbeno.zeppa.event.core

class NullEventLogger : EventLogger {

    override fun log(event: LoggableEvent) = Unit

    override fun identifyUser(properties: Properties) = Unit
}
