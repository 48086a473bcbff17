/*
 * Wraps another EventLogger and passes on a copy() of each event or user property set with every
 * key that is not in the whitelist removed.
 */
package net.solbeno.zeppa.event.core

import kotlin.sequences.asSequence
import kotlin.sequences.toSet

/**
 * Only whitelisted properties pass this filter.
 */
class PropertyWhitelistFilter(
    val whitelist: Set<String>,
    val logger: EventLogger
) : EventLogger {
    override fun log(event: LoggableEvent) {
        val result: LoggableEvent = event.copy()
        filterWhitelistedProperties(result)
        logger.log(result)
    }

    private fun filterWhitelistedProperties(result: Properties) {
        // The keys are first collected into a new set, so removing properties does not change the
        // collection being iterated.
        result.toProperties().keys().asSequence().toSet().forEach {
            if (!whitelist.contains(it)) {
                result.removeProperty(it)
            }
        }
    }

    override fun identifyUser(properties: Properties) {
        val result = properties.copy()
        filterWhitelistedProperties(result)
        logger.identifyUser(result)
    }
}
