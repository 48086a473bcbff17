package net.solbeno.zeppa.event.core

/**
 * Renames property keys and values; null keeps the original.
 */
interface EventMapping {
    fun getKeyMapping(key: String): String?

    fun getValueMapping(key: String, value: Any): Any?
}
