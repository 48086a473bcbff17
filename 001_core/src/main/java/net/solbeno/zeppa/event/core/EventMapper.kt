/*
 * Specializes Mapper so that the "event" key is never renamed and its value is looked up in
 * eventMappings first.
 */
package net.solbeno.zeppa.event.core

class EventMapper(
        private val eventMappings: Map<Any, String> = emptyMap(),
        propertyMappings: Map<Properties, String> = emptyMap(),
        propertyValueMappings: Map<Properties, String> = emptyMap(),
        keyMapping: ((String) -> String)? = null,
        enumMapping: ((String) -> String)? = null,
        logger: EventLogger)
    : Mapper(propertyMappings, propertyValueMappings, keyMapping, enumMapping, logger) {

    override fun getKeyMapping(key: String): String? =
            if (key == "event") null else super.getKeyMapping(key)

    override fun getValueMapping(key: String, value: Any): Any? =
            if (key == "event") {
                // Example: if eventMappings maps "open" to "app_open", an event value "open"
                // becomes "app_open"; an unlisted value falls back to Mapper's value mapping.
                eventMappings[value] ?: super.getValueMapping(key, value)
            } else {
                super.getValueMapping(key, value)
            }
}
