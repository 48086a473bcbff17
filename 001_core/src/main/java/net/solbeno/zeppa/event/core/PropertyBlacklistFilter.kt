/*
 * Removes each blacklisted name from a copy of the event or user properties, then forwards that
 * copy to the wrapped logger; both calls follow the same order.
 */
package net.solbeno.zeppa.event.core

class PropertyBlacklistFilter(
    private val blacklist: Collection<String>,
    val logger: EventLogger
) : EventLogger {

    override fun log(event: LoggableEvent) {
        val result = event.copy()
        removeBlacklistedProperties(result)
        logger.log(result)
    }

    private fun removeBlacklistedProperties(result: Properties) {
        blacklist.forEach { blacklistedProperty ->
            result.removeProperty(blacklistedProperty)
        }
    }

    override fun identifyUser(properties: Properties) {
        val result = properties.copy()
        removeBlacklistedProperties(result)
        logger.identifyUser(result)
    }
}
