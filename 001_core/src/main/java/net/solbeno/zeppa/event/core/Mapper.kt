/*
 * Decorates another EventLogger by translating each event and identify call through this object as
 * the EventMapping, then forwarding the result to logger. Key names come from the precomputed key
 * table first, else from keyMapping. Values come from the per-key value table first, else from
 * enumMapping for enum values. The companion supplies case converters suited to those function
 * slots.
 */
package net.solbeno.zeppa.event.core

import java.util.Locale

open class Mapper(
        propertyMappings: Map<Properties, String> = emptyMap(),
        propertyValueMappings: Map<Properties, String> = emptyMap(),
        private val keyMapping: ((String) -> String)? = null,
        private val enumMapping: ((String) -> String)? = null,
        val logger: EventLogger
) : EventLogger, EventMapping {

    private val propertyMappings: Map<String, String>
    private val valueMappings: Map<String, Map<Any, String>>

    init {
        // Each Properties key expands to all of its flattened JSON keys, and each of those maps to
        // the same name; on duplicate keys the later entry wins.
        this.propertyMappings = propertyMappings.flatMap { (properties, value) ->
            properties.toFlatJson().keys().asSequence().toList().map { it to value }
        }.toMap()

        val mappings = mutableMapOf<String, MutableMap<Any, String>>()
        propertyValueMappings.forEach { mapping ->
            mapping.key.toFlatMap().forEach { (key, value) ->
                if (value is String || value::class.java.isEnum) {
                    if (!mappings.containsKey(key)) {
                        mappings[key] = mutableMapOf()
                    }
                    mappings.getValue(key)[value] = mapping.value
                }
            }
        }
        this.valueMappings = mappings
    }

    override fun log(event: LoggableEvent) {
        logger.log(event.translate(this))
    }

    override fun getKeyMapping(key: String): String? {
        return propertyMappings[key] ?: keyMapping?.invoke(key)
    }

    override fun getValueMapping(key: String, value: Any): Any? {
        // A table hit wins; enumMapping receives the enum's toString, and a non-enum value with no
        // table entry yields null.
        return valueMappings[key]?.let { it[value] }
                ?: if (value::class.java.isEnum) enumMapping?.invoke(value.toString()) else null
    }

    override fun identifyUser(properties: Properties) {
        logger.identifyUser(properties.translate(this))
    }

    companion object {

        @JvmStatic
        val BOOK_TITLE: (String) -> String = { it.uppercaseEachWord(" ") }

        /**
         * Splits on underscores and capitalizes each piece, so ORDER_PLACED with a space separator
         * gives Order Placed.
         */
        private fun String.uppercaseEachWord(separator: String): String =
                splitToSequence("_")
                        .joinToString(separator) {
                            if (it.isNotEmpty()) it.substring(0, 1).toUpperCase(Locale.ROOT) + it.substring(1).toLowerCase(Locale.ROOT)
                            else it
                        }

        @JvmStatic
        val UPPER_CAMEL_CASE: (String) -> String = { it.uppercaseEachWord("") }

        /**
         * The first piece is lowercased whole, so ORDER_PLACED becomes orderPlaced.
         */
        @JvmStatic
        val LOWER_CAMEL_CASE: (String) -> String = {
            it.splitToSequence("_")
                    .mapIndexed { index, s ->
                        if (index == 0) s.toLowerCase(Locale.ROOT)
                        else if (s.isNotEmpty()) s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1).toLowerCase(Locale.ROOT)
                        else s
                    }
                    .joinToString("")
        }

        @JvmStatic
        val LOWERCASE: (String) -> String = { it.toLowerCase(Locale.ROOT) }
    }
}
