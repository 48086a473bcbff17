/*
 * Prints events and user properties as JSON indented by two spaces, writing each line separately
 * with the prefix prepended.
 */
package net.solbeno.zeppa.event.core

class ConsoleEventLogger(val prefix: String = "") : EventLogger {
    override fun log(event: LoggableEvent) {
        print(event as Properties)
    }

    override fun identifyUser(properties: Properties) {
        print(properties)
    }

    private fun print(properties: Properties) {
        val json = properties.toSolbenoJson().toString(2)
        json.split('\n').forEach { line ->
            println(prefix + line)
        }
    }
}
